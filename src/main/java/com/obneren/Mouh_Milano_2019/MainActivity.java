/*
 * Builds a plain ListView of titles from one string array, and on a tap starts the activity whose
 * class name is at the same index in a second array.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The root screen, which activity_000_classes names as the parent of the audio screens: it
 * lists them by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with a Context resolves the class name within this app's own package.
        startActivity(new Intent().setClassName(this,
                getResources().getStringArray(R.array.main_screen_classes)[position]));
    }
}

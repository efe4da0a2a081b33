/*
 * Checks the launcher's list and navigation on a Device: six entries, a tap on the first opening
 * Audio573530, and Home as Up starting the launcher again while finishing the screen.
 */
package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The launcher lists the six screens; a tap opens one, and Up returns.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void listsTheScreensOpensOneAndReturns() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the content view, the same fallback Device.open
        // uses.
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, list.getCount());
        assertEquals("Milan Squares", ((TextView) list.getChildAt(1)).getText().toString());

        Audio573530 screen = device.open(0);
        assertEquals("Milan Mornings", screen.getTitle().toString());
        // A RoboMenuItem with android.R.id.home plays the part of tapping Up in the action bar.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

/*
 * Gives every screen one start-up order: onCreate sets the layout through the subclass, may colour
 * the status bar, then either wires the toolbar and Up button or removes the toolbar. onPostCreate
 * hands the subclass the primary colour and schedules the ad load one second later, and onDestroy
 * cancels it. The lifecycle methods read the subclass's abstract answers to decide each step. Up
 * navigation and ParentAccessChecker both rely on the first entry of getParentClassNamesArray
 * naming a screen declared in this app.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it lays out the screen through the subclass's setContentView hook,
 * sets up the toolbar with the screen's title and an Up button to the parent screen, and, once
 * the subclass has been created, hands it the toolbar colour and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second, the wait between onPostCreate and the ad load.
     */
    private static final long AD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity, so it posts to the main thread; the same Runnable is posted and
     * later removed, which is why it is kept in a field.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be reached, for the given navigation style.
     */
    public static class ParentAccessChecker {

        /**
         * True under the "material" style when the first parent class names a screen of this
         * app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Only the first, nearest parent is checked; a null or empty array, or any style other
            // than "material", counts as unreachable.
            String[] parents = activity.getParentClassNamesArray();
            if (!"material".equals(style) || parents == null || parents.length == 0) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when no activity of that class is
                // declared in this app, which is how a missing parent is told apart.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the parent screens, the nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True to colour the status bar with the theme's dark primary colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * True for a leaf screen, false for one that leads to others.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Called after onCreate with the toolbar's colour and a colour for content on it; -1 for
     * none.
     */
    protected abstract void onToolbarSwatchReady(int color, int colorizedColor);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Called a moment after the screen is shown, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, since the toolbar exists only once the layout is
        // set.
        setContentView();
        // setStatusBarColor exists only from API 21, so older devices keep the theme's bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(DisplayUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar skips the toolbar setup; a disabled toolbar is removed
        // from the layout, not just hidden.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and any state restore, so the subclass's views exist; -1 as the
        // second colour means none.
        onToolbarSwatchReady(DisplayUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending ad load so it never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu; true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Up returns to the parent screen that started this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // isParentReachable must be true only when the parents array has an entry, or index 0
            // throws. CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and drops the
            // screens above it instead of stacking a new copy; finish then closes this one.
            Intent intent = new Intent().setClassName((Context) this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.galrivio.abdulahaljuhani;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: lays out the subclass's content, installs its toolbar, offers Up on
 * detail screens and on screens whose parent is reachable, and shows the rate dialog once its
 * conditions hold.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Remembers for one screen class whether the manifest names a parent screen that Up reaches.
     * The navigation style is the app's ("material": a toolbar with Up), the only one it has.
     */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call; that answer is then kept for the life of this
         * checker.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String navigationStyle) {
            if (reachable == null) {
                // The first activity passed decides; later calls return the stored answer whatever
                // activity or style they pass.
                reachable = NavUtils.getParentActivityName(activity) != null;
            }
            return reachable;
        }
    }

    /** Inflates the screen's layout; onCreate calls it before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Simple class names of the screens that can be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Subclasses whose layout has R.id.toolbar return true so that it becomes the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Whether the screen paints its window colours itself. This base paints none and takes no
     * palette swatch, so it asks neither this nor onToolbarSwatchReady.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Toolbar colours taken from a palette swatch; -1 means none. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Ads that were held back may load now (this build shows none). */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // setContentView() must already have run, or the toolbar can't be found.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar keeps whatever action bar the theme gives, possibly
            // none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when there is an action bar to show it on.
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Called on every create; AppRate itself decides whether the dialog appears.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Adds the shared items (Preferences when asked) after the screen's own menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        if (addPreferences) {
            inflater.inflate(R.menu.preferences_options_menu, menu);
        }
        // Not an override: subclasses call it from their own onCreateOptionsMenu, and it returns
        // what the platform's version returns.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen, which returns to the one that opened it.
                finish();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

package com.mivorio.dev872461.app997192;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: sets the screen's content and its toolbar, with the up arrow when
 * a parent screen can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Whether a screen named by getParentClassNamesArray() can be reached, which shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById finds R.id.toolbar only once
        // the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the theme's action bar, if the theme has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Without an action bar, the title goes to the window instead.
     */
    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Hook for screens that show an ad after a delay; this app has no ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for screens whose toolbar takes its colors from an image; none does in this app.
     */
    protected void onToolbarSwatchReady(int backColor, int themeColor) {
    }

    /**
     * Finishes the options menu a screen has inflated. This app's base adds no items of its own,
     * so withBaseItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // withBaseItems is ignored; the result is the framework default.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, which is below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent is reachable; otherwise the home item goes to the
        // framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // finish() returns to the screen below instead of starting the parent, so the back
            // stack gains no second copy of it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of a screen's parents is an activity of this app. The answer is kept under
     * the given key, as it cannot change while the app runs.
     */
    public static class ParentReachability {
        /**
         * Maps key to answer. A key must always stand for the same parent names, since the first
         * answer stored under it is kept.
         */
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean reachable = answers.get(key);
            // Worked out once per key; a later call with another activity but the same key gets
            // the stored answer.
            if (reachable == null) {
                reachable = false;
                // An empty parent list gives false.
                for (String className : activity.getParentClassNamesArray()) {
                    if (isActivity(activity, className)) {
                        reachable = true;
                        break;
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }

        private static boolean isActivity(Activity activity, String className) {
            try {
                // The class is looked up among this package's declared activities; an undeclared
                // or misspelled name throws NameNotFoundException.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}

package com.mivorio.dev883951.app1030207;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. It sets the screen's content and action bar, tells Analytics which
 * screen opened, leads the Up arrow to the parent screen, reports the toolbar's colours through
 * onToolbarSwatchReady and calls onDelayedAdLoad a moment after the screen shows.
 */
public abstract class MivorioActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created with the activity on the main thread, so onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** A detail screen shows the Up arrow even without a parent; Up then returns to its caller. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** The class names of the screens that Up may lead to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** When true, the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** When false, the action bar is hidden. */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known: swatch is its background colour, color its
     * text colour; -1 for each one the theme does not give.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int color);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows for a detail screen, or when a parent screen exists in the app.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
        // Posted once per onCreate; onDestroy removes it, so a screen closed within the delay
        // never calls onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has built its views by now, so the colours can be applied.
        int swatch = ThemeUtils.getColor(this, R.attr.colorPrimary);
        int color = -1;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this, themeId));
        }
        // -1 means the theme gave no colour, and the status bar keeps its own colour then.
        if (getHandleCustomWindowColor() && swatch != -1) {
            getWindow().setStatusBarColor(swatch);
        }
        onToolbarSwatchReady(swatch, color);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called a moment after the screen shows; the screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu: show tells whether the menu is to be shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only if the base class agrees and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With a parent, CLEAR_TOP brings a running instance of it forward and closes the
            // screens above it; without one, finish() alone returns to the caller.
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards the platform hook so screens override the custom method instead.
        return onRetainCustomNonConfigurationInstance();
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether one of the screen's parent classes exists in the app. The answer is found on
     * the first call and kept for the life of the checker.
     */
    public static class ParentChecker {
        /**
         * Null means not checked yet; the first answer is kept even if it was false.
         */
        private Boolean reachable;

        /** flavor names the look of the parent screens; the app has one look, so all share the list. */
        public boolean isReachable(MivorioActivity activity, String flavor) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // The first name that loads wins; the later names are not tried.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this app, try the next one
                }
            }
            return null;
        }
    }
}

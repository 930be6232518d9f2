/*
 * Gives every screen the same start: onCreate sets the subclass's layout, makes its toolbar the
 * action bar and shows Up when isParentReachable says a parent exists. onPostCreate then reads the
 * toolbar theme's colours and hands them to onToolbarSwatchReady. The subclass supplies the
 * layout, the parent class names and the switches, and ParentChecker turns the parent names into a
 * reachable answer. setToolbarTitle writes to the action bar when there is one and to the window
 * title otherwise.
 */
package com.peltanix.yelyelpramukaoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the screen's layout with its toolbar as the action bar, Up when
 * a parent screen can be reached, and the toolbar's colours handed to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker {
        /**
         * True when the screen names a parent screen class. The style is the screen's UI style;
         * every style reaches its parent the same way.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Stops at the first name that is neither null nor empty; an empty array, or one
            // holding only null and empty names, gives false.
            for (String className : activity.getParentClassNamesArray())
                if (className != null && className.length() > 0)
                    return true;
            return false;
        }
    }

    /**
     * Read in onCreate: the Up arrow shows only when this is true and an action bar exists.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Gates both the toolbar set-up in onCreate and the colour callback in onPostCreate.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known, with its background colour and the colour of
     * its text and icons.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextAndIconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar; with no view of
        // that id, no toolbar is set and Up is not shown.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable())
                    actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Zero means the current theme sets no toolbar_theme, and then onToolbarSwatchReady is not
        // called at all.
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (isToolbarEnabled() && toolbarTheme != 0) {
            int toolbarColor = ThemeAttrs.getBackgroundColor(this, toolbarTheme);
            // The text and icon colour is derived from the background colour so that the two
            // contrast.
            onToolbarSwatchReady(toolbarColor, ThemeAttrs.getContrastColor(toolbarColor));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // With no support action bar, as when the toolbar is disabled or missing from the layout,
        // the title goes to the Activity itself.
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /** Loads the screen's ads once it is shown; ads are a stand-in here (see AdManager). */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu that the screen inflated with the inflater.
     *
     * @param addSharedItems Whether the items every screen shares are added; this app has none
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // Whatever the screen inflated before this call stays; the base Activity's answer decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}

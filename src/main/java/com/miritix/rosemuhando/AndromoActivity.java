/*
 * Base class for the app's screens. onCreate runs the subclass's setContentView before anything
 * else, then sets up the support action bar from isToolbarEnabled and isParentReachable, and posts
 * onDelayedAdLoad to the decor view so it runs after the first layout pass. onPostCreate resolves
 * the toolbar background from the theme and passes it, with a contrasting foreground, to
 * onToolbarSwatchReady. Pressing up finishes the screen.
 */
package com.miritix.rosemuhando;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and toolbar up, hands the toolbar's
 * colours to the screen and takes the screen up to the screen it came from.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    static class ParentHelper {

        /**
         * A screen can go up when it was opened on top of another screen of the app, so that one
         * of its parent screens lies below it. The style names how the up arrow is drawn; every
         * style draws it in the toolbar.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            // A task root has no screen below it in the back stack, so there is nothing to go up
            // to.
            if (activity.isTaskRoot()) {
                return false;
            }
            // Any listed parent that differs from this screen's own class name is enough. An empty
            // array, or one that lists only this class, gives false.
            for (String parent : activity.getParentClassNamesArray()) {
                if (!parent.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; onCreate calls it before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's background colour and the colour drawn over it, for the screen's own
     * controls. -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate. Subclass onCreate bodies call super first
        // and only then look up views, which works because the views already exist by then.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The up arrow appears only when the subclass reports a reachable parent. Its
                // press arrives as android.R.id.home in onOptionsItemSelected.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        // The ad loads once the screen has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The screen has set its views up by now, so it gets the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            // A toolbar_theme attribute that resolves to 0 means no toolbar theme, so colorPrimary
            // serves as the background instead.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int background = themeResId != 0 ? ThemeUtils.getBackgroundColor(this, themeResId) : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // The foreground is derived from the background, so controls drawn with it stand out
            // against the toolbar.
            onToolbarSwatchReady(background, ThemeUtils.getContrastColor(background));
        }
    }

    public void setToolbarTitle(int titleResId) {
        // Takes a string resource id and passes it to Activity.setTitle.
        setTitle(titleResId);
    }

    /**
     * Called once the screen is laid out, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu after the screen has inflated its own items. The base
     * screen adds no items of its own to a menu whose owner passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // Returns the framework's answer for the menu. Subclasses return this value from their own
        // onCreateOptionsMenu after inflating their items.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the screen below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish returns to whatever screen lies below in the task, rather than starting a
            // parent class by name.
            finish();
            return true;
        }
        // Every item other than up is left to the framework.
        return super.onOptionsItemSelected(item);
    }
}

package com.fennelio.musik1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base class of the app's screens: it sets the content view and the toolbar, shows Up when the screen has a
 * parent, and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tells whether a screen has a parent screen that Up can lead to.
     */
    public static class ParentChecker {
        private Boolean reachable;

        /**
         * @param activity        The screen
         * @param navigationStyle The navigation style; only "material" has Up
         * @return true if the screen's parent class names hold another screen of the app
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (activity == null || !"material".equals(navigationStyle)) {
                return false;
            }
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }
    }

    /**
     * Finds the first parent class name that is another activity class.
     */
    static Class<?> findParent(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setActionBar(toolbar);
            ActionBar actionBar = getActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(color != 0 ? color : -1, -1);
    }

    /**
     * Called with the colour behind the controls (-1 for none) and the colour in front of them (-1 to take it from
     * the toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    /**
     * Adds the items that all screens share; there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The object a screen keeps across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

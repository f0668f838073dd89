/*
 * Base class for the app's screens that builds each one in onCreate. The subclass's
 * setContentView() runs first. Then the layout's R.id.toolbar, when present and enabled, becomes
 * the support action bar, and the Up arrow is turned on only when isParentReachable() says so.
 * Pressing Up walks getParentClassNamesArray() in order and opens the first class the package
 * manager knows, clearing the stack above it and finishing this screen. ParentChecker.resolves is
 * the manifest lookup that the Up path relies on.
 */
package com.zenririo.aluthsongslk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, uses the layout's toolbar as the action bar
 * and leads Up to the first parent screen that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Returns the class names of the parent activities. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides both whether onCreate shows the Up arrow and whether onOptionsItemSelected handles a
     * home press.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Subclasses set their layout here. onCreate calls it before looking up R.id.toolbar, so the
     * toolbar can only be found once this has run.
     */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() { return ""; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    protected boolean isDetailActivity() { return false; }

    protected void onToolbarSwatchReady(int swatchColor, int color) { }

    public void onDelayedAdLoad() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Parents are tried in array order: for {"A", "B"} where A is not a declared activity,
            // B is started. If none resolves, the press falls through to super.
            for (String name : getParentClassNamesArray()) {
                if (ParentChecker.resolves(this, name)) {
                    Intent intent = new Intent().setClassName(this, name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    /** Answers whether a screen's parent screen can be navigated to. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                // Empty names and this activity's own class are skipped, so a screen never counts
                // itself as its own parent.
                if (name.length() > 0 && !name.equals(activity.getClass().getName())
                        && resolves(activity, name))
                    return true;
            }
            return false;
        }

        /**
         * getActivityInfo throws NameNotFoundException for a class not declared as an activity in
         * this package's manifest, and that case returns false.
         */
        static boolean resolves(AndromoActivity activity, String name) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}

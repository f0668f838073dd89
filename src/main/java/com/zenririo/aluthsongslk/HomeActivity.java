/*
 * Lists the screens whose manifest parent is this class and opens the one tapped. onCreate reads
 * the package's activities once, keeping each match's class name in sectionClasses and its label
 * in titles at the same index, so a list position maps directly to the class to start. The screen
 * has no parent itself, and its reachability check goes through a checker shared by all instances.
 */
package com.zenririo.aluthsongslk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen ("activity 000"): lists every section screen of the app by its title and
 * opens it on a tap. A section is an activity whose parent is this screen in the manifest.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled in the same order as the adapter's titles; index equals list position.
     */
    private final List<String> sectionClasses = new ArrayList<>();

    @Override
    public String[] getParentClassNamesArray() {
        // Empty: the home screen has no parent screen.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Compares with the runtime class name, so a subclass would list its own children
                // instead.
                if (getClass().getName().equals(info.parentActivityName)) {
                    sectionClasses.add(info.name);
                    // loadLabel uses the activity's label, falling back to the application's label
                    // when the activity has none.
                    titles.add(info.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the section by its full class name within this package.
        startActivity(new Intent().setClassName(this, sectionClasses.get(position)));
    }
}

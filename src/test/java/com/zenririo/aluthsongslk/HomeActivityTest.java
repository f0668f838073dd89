/*
 * Checks the home screen against the package's declared activities: each activity with a string
 * resource named after its simple class name plus _activity_title must appear, in declaration
 * order, as a row of the sections list. Clicking each row must open that activity with that title,
 * and its up button must lead back home.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AppRunner.setUp();
    }

    @Test
    public void launcherListsEverySectionAndOpensIt() throws Exception {
        Activity home = AppRunner.launchHome();
        assertTrue(home instanceof HomeActivity);
        assertEquals("Aluth Songs LK", home.getTitle().toString());

        List<String> expected = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Keeps the part after the last dot, so com.zenririo.aluthsongslk.HomeActivity gives
            // HomeActivity and the lookup name HomeActivity_activity_title.
            String id = info.name.substring(info.name.lastIndexOf('.') + 1);
            int title = home.getResources().getIdentifier(id + "_activity_title", "string",
                    home.getPackageName());
            // getIdentifier returns 0 when no such string exists, and those activities are not
            // expected in the list.
            if (title != 0) {
                expected.add(home.getString(title));
                classes.add(info.name);
            }
        }
        ListView list = (ListView) home.findViewById(R.id.sections);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        assertEquals(expected, rows);
        // The home screen must report no reachable parent.
        assertFalse(((HomeActivity) home).isParentReachable());

        for (int i = 0; i < classes.size(); i++) {
            Shadows.shadowOf(list).performItemClick(i);
            Activity section = AppRunner.follow(home);
            assertEquals(classes.get(i), section.getClass().getName());
            assertEquals(expected.get(i), section.getTitle().toString());
            // Pressing the up button of each section must start the home screen again.
            Shadows.shadowOf(section).clickMenuItem(android.R.id.home);
            assertEquals(HomeActivity.class.getName(),
                    Shadows.shadowOf(section).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

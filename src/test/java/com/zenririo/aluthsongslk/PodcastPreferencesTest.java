/*
 * Opens the podcast preferences screen and checks that its play mode list shows the saved choice
 * as its summary and that getDefaultPlayMode reads the same choice: first the default, Stream,
 * then Download after a change.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Before
    public void setUp() {
        AppRunner.setUp();
    }

    @Test
    public void playModeListShowsAndSavesTheChoice() {
        PodcastPreferences screen = AppRunner.launch(PodcastPreferences.class,
                new Intent()).get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // setValue stores the enum constant's name, which getDefaultPlayMode must map back to
        // PlayerType.DOWNLOAD and the summary must show by its label.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download and play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }
}

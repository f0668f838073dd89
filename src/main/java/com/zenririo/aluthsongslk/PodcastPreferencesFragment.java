/*
 * Preference fragment that builds a single screen from two XML resources and keeps list
 * preferences showing their chosen entry as the summary. The play-mode summary is set each time
 * the fragment resumes. A change listener on the default shared preferences is registered in
 * onResume and removed in onPause, so it updates summaries only while the screen is visible.
 */
package com.zenririo.aluthsongslk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences( Bundle savedInstanceState, String rootKey )
    {
       addPreferencesFromResource( R.xml.podcast_prefs );
       addPreferencesFromResource( R.xml.one_signal_preferences );
       // This is the same key that PodcastPreferences.getDefaultPlayMode reads.
       playModePreference = (ListPreference)findPreference( "DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key )
    {
        Preference pref = findPreference(key);
        // Other preference types are ignored, as are keys not on this screen, because
        // findPreference returns null for them and null fails instanceof.
        if( pref instanceof ListPreference ) {
            ListPreference listPref = (ListPreference) pref;
            // getEntry gives the readable label for the stored value, not the value itself.
            pref.setSummary( listPref.getEntry());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Display the currently set play mode
        playModePreference.setSummary( playModePreference.getEntry().toString());

        // Update the summary text when the preferences are changed
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences( getActivity());
        if( sharedPreferences != null )
            sharedPreferences.registerOnSharedPreferenceChangeListener( this );

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop listening for changes to preferences
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences( getActivity());
        if( sharedPreferences != null )
            sharedPreferences.unregisterOnSharedPreferenceChangeListener( this );
    }

}

/*
 * Settings screen that inflates its layout, places a preferences fragment in the content area,
 * makes the toolbar the action bar with an up arrow and a title, and finishes when that arrow is
 * tapped. A static helper reads the default play mode from the default shared preferences without
 * needing the screen. Stopping the activity is reported to AdManager.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.podcast_preferences_layout );

        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, so only one preferences fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment() ).commit();

        toolbar = (Toolbar) findViewById( R.id.toolbar);

        if( toolbar != null )
            setSupportActionBar( toolbar );

        final ActionBar actionBar2 = getSupportActionBar();
        if( actionBar2 != null )
        {
            actionBar2.getDisplayOptions();
            actionBar2.setDisplayShowCustomEnabled( false );
            actionBar2.show();
            actionBar2.setDisplayHomeAsUpEnabled( true );
            actionBar2.setDisplayShowTitleEnabled( true );
            actionBar2.setTitle( R.string.options_menu_preferences );
        }
    }

    public static PlayerType getDefaultPlayMode( Context context )
    {
        PlayerType playMode = PlayerType.STREAM;
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences( context );
        // Falls back to STREAM when nothing is stored under the key; a stored name that matches no
        // PlayerType constant makes valueOf throw IllegalArgumentException.
        if( sharedPreferences != null )
            playMode = PlayerType.valueOf( sharedPreferences.getString(
                    "DEFAULT_PLAY_MODE", PlayerType.STREAM.name() ));
        return playMode;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // android.R.id.home is the up arrow enabled in onCreate, so tapping it closes this screen.
        if( item.getItemId() == android.R.id.home )
            finish();
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        AdManager.onActivityStop( this );

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

}

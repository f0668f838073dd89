package com.zenririo.aluthsongslk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * One episode of a Podcast screen's playlist: its title, date and description, and a button that
 * plays it. The intent carries only TRACK_INDEX; the playlist comes through the screen's
 * PlaylistManager's static holder, set just before the launch.
 */
public abstract class PodcastEpisodeActivity extends AndromoActivity implements View.OnClickListener {

    /**
     * Static, so one helper is shared by all instances.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private final String podcastClassName;
    private final int titleResId;

    private Playlist playlist;
    private int trackIndex;

    private AudioService audioService;
    private boolean audioServiceBound;

    /**
     * @param podcastClassName the Podcast screen this episode belongs to, its parent
     * @param titleResId that screen's title
     */
    protected PodcastEpisodeActivity(String podcastClassName, int titleResId) {
        this.podcastClassName = podcastClassName;
        this.titleResId = titleResId;
    }

    /** The playlist in the PlaylistManager's static holder, null if it is empty. */
    protected abstract Playlist getPlaylist();

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] { podcastClassName };
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleResId);
        findViewById(R.id.episode_play).setOnClickListener(this);
        showEpisode(getIntent());
    }

    /**
     * Shows the episode at TRACK_INDEX. With no playlist in the holder (it is empty after the
     * process was restarted) or no such episode, there is nothing to show and the screen closes.
     */
    private void showEpisode(Intent intent) {
        playlist = getPlaylist();
        trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            finish();
            return;
        }

        TextView titleView = (TextView) findViewById(R.id.episode_title);
        if (item.title != null && item.title.length() > 0) {
            titleView.setText(item.title);
        }
        else {
            titleView.setText(R.string.track_has_no_title);
        }

        // The feed's publication date is kept in the year field.
        TextView dateView = (TextView) findViewById(R.id.episode_date);
        if (item.year != null && item.year.length() > 0) {
            dateView.setText(DateUtils.formatDateTime(this,
                    DateParser.parse(item.year).getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
            dateView.setVisibility(View.VISIBLE);
        }
        else {
            dateView.setVisibility(View.GONE);
        }

        TextView descriptionView = (TextView) findViewById(R.id.episode_description);
        descriptionView.setText(item.description);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null,
                this, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
        }
        audioService = null;
    }

    /**
     * Plays the episode as the list does: it becomes the current track, the service is given the
     * playlist, then PLAY with the track index.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.episode_play && audioService != null) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            startService(intent);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };
}

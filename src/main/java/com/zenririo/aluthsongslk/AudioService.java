package com.zenririo.aluthsongslk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand it with setPlaylist. The screens bind it for the getters and
 * send PLAY, PAUSE, STOP, PREVIOUS and NEXT with startService. Every change is told back through
 * local broadcasts, and the state and current index are written into the shared Playlist before
 * the broadcast goes out. A notification stays up from the start of a track until playback stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    static final String PLAY_ACTION = "com.zenririo.aluthsongslk.audio.action.PLAY";
    static final String PAUSE_ACTION = "com.zenririo.aluthsongslk.audio.action.PAUSE";
    static final String STOP_ACTION = "com.zenririo.aluthsongslk.audio.action.STOP";
    static final String PREVIOUS_ACTION = "com.zenririo.aluthsongslk.audio.action.PREVIOUS";
    static final String NEXT_ACTION = "com.zenririo.aluthsongslk.audio.action.NEXT";

    static final String STATE_CHANGED = "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = "com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.zenririo.aluthsongslk.broadcast.ERROR";

    static final String TRACK_INDEX = "com.zenririo.aluthsongslk.extra.TRACK_INDEX";
    static final String SEEK_TO = "com.zenririo.aluthsongslk.extra.SEEK_TO";
    static final String PLAYER_TYPE = "com.zenririo.aluthsongslk.extra.PLAYER_TYPE";
    static final String PLAYLIST_ID = "com.zenririo.aluthsongslk.extra.PLAYLIST_ID";
    static final String PLAYLIST_LOAD_INTENT = "com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT";
    static final String STATE = "com.zenririo.aluthsongslk.extra.STATE";
    static final String SEEK_POSITION = "com.zenririo.aluthsongslk.extra.SEEK_POSITION";
    static final String NOW_PLAYING_TEXT = "com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT";
    static final String ERROR_MESSAGE = "com.zenririo.aluthsongslk.extra.ERROR_MESSAGE";

    // Must match the channel id passed to the builder in showNotification().
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The PLAYER_TYPE the screens send: 0 from Audio screens, 2 from Podcast screens. It goes back
     * out with every STATE_CHANGED broadcast.
     */
    public int playerType;
    private boolean autoPlay;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer mediaPlayer;
    /**
     * True once the current track is prepared, so position and duration can be asked.
     */
    private boolean prepared;
    /**
     * True when the current track comes from the network rather than from the assets or the cache.
     */
    private boolean streaming;
    /**
     * Position in ms to seek to once the current track is prepared, -1 for none.
     */
    private int startAt = -1;
    /**
     * Id of the playlist the loaded track was taken from.
     */
    private String playerPlaylistId;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    //#####################################################################################
    // Playlist hooks, called by the playlist managers on their worker threads
    //#####################################################################################

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The playlist last read fresh from its file, kept until its playlist is expanded again.
     */
    private static Playlist loadedPlaylist;
    /**
     * The service waiting for a playlist it asked to be loaded, or null.
     */
    private static AudioService waitingService;

    /**
     * A manager has read a fresh playlist file. A service waiting for that playlist takes it and
     * plays the track it was asked for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        synchronized (AudioService.class) {
            loadedPlaylist = loaded;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (waitingService != null) {
                    waitingService.onPlaylistArrived(loaded);
                }
            }
        });
    }

    /**
     * A manager has expanded the playlist again, so the copy read before is out of date and is
     * forgotten. The expanded one reaches the service through a screen's setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist beforeExpansion) {
        synchronized (AudioService.class) {
            if (beforeExpansion != null && loadedPlaylist != null && beforeExpansion.isSameAs(loadedPlaylist)) {
                loadedPlaylist = null;
            }
        }
    }

    private static synchronized Playlist getLoadedPlaylist(String playlistId) {
        return loadedPlaylist != null && playlistId.equals(loadedPlaylist.id) ? loadedPlaylist : null;
    }

    /**
     * Id and track of a PLAY that waits for its playlist to be loaded. pendingPlaylistId is null
     * when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private int pendingSeekTo = -1;

    private void onPlaylistArrived(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            waitingService = null;
            setPlaylist(loaded);
            play(pendingIndex, pendingSeekTo);
        }
    }

    //#####################################################################################
    // Service overrides
    //#####################################################################################

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a NotificationChannel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            playerType = intent.getIntExtra(PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(SEEK_TO, -1);
            String playlistId = intent.getStringExtra(PLAYLIST_ID);
            // A PLAY sent after a download may name a playlist this service is not holding. The
            // playlist last loaded is used when it is that one, otherwise it is loaded first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded = getLoadedPlaylist(playlistId);
                if (loaded != null) {
                    setPlaylist(loaded);
                } else {
                    PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        pendingPlaylistId = playlistId;
                        pendingIndex = index;
                        pendingSeekTo = seekTo;
                        waitingService = this;
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                            pendingPlaylistId = null;
                            waitingService = null;
                        }
                    }
                    return START_NOT_STICKY;
                }
            }
            play(index, seekTo);
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrent(-1);
            }
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent(-1);
            }
        }
        // Unknown actions, START among them, are ignored.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The PLAY intent is used to bind as well, so the action is not looked at here.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    //#####################################################################################
    // Playback
    //#####################################################################################

    /**
     * Plays track index of the playlist, from seekTo ms when it is 0 or more. An index outside the
     * playlist means the current track, or the first one. A paused current track asked for again
     * without a position is resumed.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex() && seekTo < 0
                && TextUtils.equals(playlist.id, playerPlaylistId)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent(seekTo);
    }

    /**
     * Prepares the playlist's current item. Assets are read from assets/<folder>/<uri>, a track
     * downloaded to the audio cache from its file, anything else from its URL.
     */
    private void playCurrent(int seekTo) {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        startAt = seekTo;
        playerPlaylistId = playlist.id;
        String cachedPath = item.isAsset() ? null : getCachedPath(item.uri);
        streaming = !item.isAsset() && cachedPath == null;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The title and state go out before the player is given its source, so the screens show
        // the new track while it prepares.
        setState(PlayerState.Preparing);
        sendTrackChanged();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * The file of a track downloaded to the audio cache, or null. Every screen keeps its downloads
     * in the cache's "audio_cache.dat" map.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getFilePath(uri);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startAt > 0) {
            mp.seekTo(startAt);
        }
        startAt = -1;
        // A PAUSE that came while preparing leaves the prepared track paused.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At the end of a track the repeat mode decides: ONE_TRACK plays it again, ALL_TRACKS moves on
     * and wraps round, OFF moves on and stops after the last track of the play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null || playlist.size() == 0) {
            stop();
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playCurrent(-1);
        } else if (repeatMode == Playlist.RepeatMode.OFF && playlist.isLastInOrder()) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            playCurrent(-1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops, then tells the screens which track could not be played. The error goes out after
     * STATE_CHANGED, because a Stopped broadcast clears the title the error is shown in.
     */
    private void fail() {
        String name = getNowPlayingText();
        stop();
        Intent broadcastIntent = newBroadcast(ERROR);
        broadcastIntent.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared sees Paused and does not start.
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(PlayerState.Preparing);
        }
    }

    /**
     * The service stays while a screen is bound to it, and ends once none is.
     */
    private void stop() {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Writes the state into the shared playlist, broadcasts it and keeps the notification in step:
     * up while a track is loaded, gone when stopped.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcastIntent = newBroadcast(STATE_CHANGED);
        broadcastIntent.putExtra(STATE, newState.name());
        broadcastIntent.putExtra(PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcastIntent);
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            showNotification();
        }
    }

    private void sendTrackChanged() {
        broadcastManager.sendBroadcast(newBroadcast(TRACK_CHANGED));
        Intent broadcastIntent = newBroadcast(NOW_PLAYING_TEXT_CHANGED);
        broadcastIntent.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Intent newBroadcast(String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent;
    }

    /**
     * Tapping the notification opens the screen that owns the playlist, marked as coming from the
     * notification and without a track to play, so nothing restarts. Playlists with no owner open
     * the app.
     */
    private void showNotification() {
        Intent intent;
        if (playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0) {
            intent = new Intent().setClassName(this, playlist.ownerClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent contentIntent = null;
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        Notification notification = notificationBuilder
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    //#####################################################################################
    // Used by the screens on the bound instance
    //#####################################################################################

    /**
     * Only swaps the playlist: a screen hands over a reloaded or expanded copy of the playlist
     * being played, so playback goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * No caller reads it back.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return state != PlayerState.Stopped && playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean hasTrack() {
        return prepared && state != PlayerState.Stopped;
    }

    /**
     * True while the current track comes from the network.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /**
     * The current track's title, or its address when it has none; "" when idle, which the screens
     * show as no_track.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * In ms, -1 when no track is loaded.
     */
    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when unknown. A live stream has none, whatever the player makes of it.
     */
    public int getDuration() {
        AudioItem item = getCurrentItem();
        if (!hasTrack() || item.type.isLiveStream()) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            Intent broadcastIntent = newBroadcast(POSITION_CHANGED);
            broadcastIntent.putExtra(SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }
}

/*
 * Robolectric tests of the audio service on its own, with no screen. setUp binds the service with
 * the START intent and player type 0, takes the service object out of the binder and hands it a
 * three-track web playlist. It also registers a local receiver that records state, error and seek
 * broadcasts in heard. Each test then sends actions through startService with send, which idles
 * the main looper, and moves the clock with runFor so positions and track ends advance in
 * milliseconds. Assertions combine the service's own getters, the shared Playlist object, the
 * foreground notification and the order of the broadcasts.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioService driven as a screen drives it: bound with the START intent, handed a playlist, then
 * sent PLAY, PAUSE, STOP, NEXT and PREVIOUS with startService, listening to its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base of the stub server's URLs; playlist() puts it in front of every path that is not an
     * asset.
     */
    private static final String WEB = "http://localhost:18080/";
    /**
     * Prefix of every action, broadcast and extra name used in these tests.
     */
    private static final String PREFIX = "com.zenririo.aluthsongslk.";

    private Context app;
    private AudioService service;
    /**
     * The same object the service was handed, so index and state changes the service makes can be
     * read through it.
     */
    private Playlist playlist;
    /** STATE_CHANGED states and ERROR messages, in the order they were broadcast. */
    private final List<String> heard = new ArrayList<>();

    /**
     * POSITION_CHANGED is recorded as "at <ms>", with -1 when the extra is missing.
     * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are received but not recorded.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                heard.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            } else if (intent.getAction().endsWith("ERROR")) {
                heard.add("error: " + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            } else if (intent.getAction().endsWith("POSITION_CHANGED")) {
                heard.add("at " + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
            }
        }
    };

    @Before
    public void setUp() {
        AppRunner.setUp();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to its service, so the tests call the service
                // directly as well as through intents.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling runs the bind, so service is set before setPlaylist; without it service would
        // still be null.
        AppRunner.idle();
        playlist = playlist("audio/morning.mp3", "audio/noon.mp3", "audio/evening.mp3");
        service.setPlaylist(playlist);
    }

    private Playlist playlist(String... paths) {
        String[] files = new String[paths.length];
        String[] titles = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            boolean asset = paths[i].startsWith("asset:");
            files[i] = asset ? paths[i].substring(6) : WEB + paths[i];
            titles[i] = files[i].replaceAll(".*/|\\..*", "");
            // An asset: prefix marks a bundled file, the word stream marks a live stream, and
            // anything else is a web file. Descriptions stay null.
            types[i] = asset ? "asset" : paths[i].equals("stream") ? "stream" : "remote";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio533186/playlist_5", "Test");
        // The owner class is the screen the notification opens, checked as Audio533186 in the
        // first test.
        expander.ownerClassName = "com.zenririo.aluthsongslk.Audio533186";
        return expander.addTracks(files, titles, new String[paths.length], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        // Actions that take no track are sent with -1 as their index.
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        app.startService(intent);
        AppRunner.idle();
    }

    private void play(int index) {
        send("PLAY", index);
    }

    private void runFor(int ms) {
        // Advances the main looper's clock by ms and runs everything due in that time; positions
        // below move by exactly that amount.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aTrackPlaysAndItsStateIsBroadcast() {
        play(1);

        // PLAY on a stopped service passes through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("noon", service.getNowPlayingText());
        assertEquals(PhoneDecoder.FILE_DURATION, service.getDuration());
        assertTrue(service.isStreaming());
        runFor(500);
        // 500 ms of idling gives position 500, so the playback position follows the looper clock
        // exactly.
        assertEquals(500, service.getPosition());
        // The notification opens the playlist's screen, marked as coming from it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.zenririo.aluthsongslk.Audio533186", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        assertFalse(opens.hasExtra("AutoPlayTrack"));

        // A bundled song plays from the playlist's assets folder.
        service.setPlaylist(playlist("asset:noon.mp3"));
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(PhoneDecoder.FILE_DURATION, service.getDuration());
        // A live stream has no known duration.
        service.setPlaylist(playlist("stream"));
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        play(0);
        runFor(500);
        send("PAUSE", -1);
        runFor(1000);
        assertTrue(service.isPaused());
        // The position stays at 500 although 1000 ms passed while paused.
        assertEquals(500, service.getPosition());

        // The play button sends PLAY for the current track: it resumes where it paused.
        play(0);
        runFor(300);
        // 500 + 300 = 800 shows that playback continued from the paused position rather than
        // restarting.
        assertEquals(800, service.getPosition());
        // seekTo is called on the service directly, and its POSITION_CHANGED broadcast appears in
        // heard as "at 1500".
        service.seekTo(1500);
        AppRunner.idle();
        assertEquals(1500, service.getPosition());

        send("STOP", -1);
        // Resuming from pause broadcasts Playing without a new Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "at 1500", "Stopped"), heard);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // After a stop the position reads -1 and no item is current.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aPlayForAnotherPlaylistWhilePausedStartsItsTrack() {
        play(0);
        runFor(500);
        send("PAUSE", -1);
        // Another section's screen hands over its playlist and plays its current track.
        Playlist other = new Playlist.PlaylistExpander("Audio533188/playlist_1", "Other")
                .addTracks(new String[] { WEB + "audio/evening.mp3" }, new String[] { "evening" },
                        new String[1], new String[] { "remote" }).build();
        service.setPlaylist(other);
        // Clearing heard after the switch keeps only the broadcasts of the new PLAY.
        heard.clear();
        play(0);
        runFor(300);

        assertEquals(Arrays.asList("Preparing", "Playing"), heard);
        // 300 after 300 ms shows the other track started at 0, not at the paused 500.
        assertEquals(300, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        play(0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("noon", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Two PREVIOUS steps from index 1 wrap around: 1 to 0, then 0 to 2, the last of three
        // tracks.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // OFF: on to the next track, and stop after the last.
        play(1);
        // One duration moves playback from track 1 to track 2. A second one ends track 2, the
        // last, and playback stops with the index left at 2.
        runFor(PhoneDecoder.FILE_DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        runFor(PhoneDecoder.FILE_DURATION);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // FILE_DURATION + 100 ends the track and plays 100 ms into its restart, which gives
        // position 100.
        runFor(PhoneDecoder.FILE_DURATION + 100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(100, service.getPosition());

        // ALL_TRACKS: from the last track round to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 2 has played 100 ms, so one more duration passes its end and wraps to index 0.
        runFor(PhoneDecoder.FILE_DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void withShuffleTheShuffledOrderIsPlayedOnceThenItStops() {
        playlist = playlist("audio/morning.mp3", "audio/noon.mp3", "audio/evening.mp3",
                "audio/night.mp3", "audio/untagged.mp3");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is built before the service receives the list.
        playlist.shuffle();
        service.setPlaylist(playlist);
        // Play until the end of the order, then from the track after it, the first of the order.
        play(0);
        // Five durations cover the tracks left in the order after track 0, at most five of them,
        // so playback has stopped by then.
        runFor(5 * PhoneDecoder.FILE_DURATION);
        assertTrue(service.isStopped());
        // Stepping the playlist by hand records the shuffled order without playing anything.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            order.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }

        List<Integer> played = new ArrayList<>();
        play(order.get(0));
        // Each pass records the current track and lets it run its full length. The loop ends once
        // the service stops after the last track in the order.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            runFor(PhoneDecoder.FILE_DURATION);
        }
        // Starting from the first track in the order must play each track once, in that order.
        assertEquals(order, played);
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlaySentAfterADownloadLoadsItsPlaylistFirst() throws Exception {
        // The playlist file the screen's manager saved, and a service holding no playlist.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio533186_playlist.json");
        // With no playlist set, PLAY has to use the load PendingIntent to get one before it can
        // start.
        service.setPlaylist(null);
        Intent load = Audio533186_PlaylistManager.createLoadIntent(app, "Audio533186_playlist.json");
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        // Distinct request codes keep the two PendingIntents apart.
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        PendingIntent.getService(app, 2, intent, 0).send();

        // Loading and playing take several looper turns, so the test polls for playback.
        AppRunner.waitFor(() -> service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("evening", service.getNowPlayingText());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() {
        // A Podcast screen's cache: started, bound, on the shared file, with one track downloaded.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Intent start = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the service back to the test.
        final AudioCacheService[] cache = new AudioCacheService[1];
        app.startService(start);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // The cache is pointed at the registered file inside the bind callback, before any
                // download starts.
                cache[0].setCurrentFile("audio_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppRunner.waitFor(() -> cache[0] != null);
        // The third track's URI is both the download source and the key that isCached checks.
        final String uri = playlist.getUri(2);
        cache[0].download(uri, false);
        AppRunner.waitFor(() -> cache[0].isCached(uri));

        // Track 2 is cached, so it plays without streaming, while track 1 still streams from the
        // web.
        play(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        play(1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void aSourceThatFailsGivesTheErrorBroadcast() {
        // A web file the server does not have, and an asset the app does not ship.
        service.setPlaylist(playlist("audio/missing.mp3", "asset:missing.mp3"));
        play(0);
        play(1);

        // Each failing source broadcasts Preparing, then Stopped, then its error. Both messages
        // name missing, the title playlist() derives from missing.mp3.
        assertEquals(Arrays.asList("Preparing", "Stopped", "error: Unable to play missing",
                "Preparing", "Stopped", "error: Unable to play missing"), heard);
        assertTrue(service.isStopped());
    }
}

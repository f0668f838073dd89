/*
 * Runs the same checks against every playlist manager service the manifest lists, driving each
 * only through intents, local broadcasts and its static methods. Each test starts the service with
 * a LOAD, EXPAND or CANCEL action built from the per-manager prefix, collects the broadcasts it
 * answers with, then reads back the static playlist and the stored status through methods found by
 * signature. A custom default ProxySelector holds the feed request so a cancel can arrive
 * mid-expansion, and stopping the web stub forces a failed feed read.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each playlist manager declared in the manifest, started as its screen starts it: an intent with
 * the manager's action and the shared extras, answered by local broadcasts and the static playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras share one key prefix across all managers, while actions and broadcasts use the
     * per-manager prefix built in the constructor.
     */
    private static final String EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() throws IOException {
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        List<Object[]> out = new ArrayList<>();
        // Captures the name before _PlaylistManager: android:name=".Podcast37337_PlaylistManager"
        // gives the parameter Podcast37337, and only names written with a leading dot match.
        Matcher m = Pattern.compile("android:name=\"\\.(\\w+)_PlaylistManager\"").matcher(manifest);
        while (m.find())
            out.add(new Object[] { m.group(1) });
        // The run fails if the manifest lists any other number of managers, so a declaration the
        // pattern does not match is not silently skipped.
        assertEquals(76, out.size());
        return out;
    }

    private final String id;
    private final String prefix;
    private final String file;
    private Class<?> manager;
    private Application app;
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());

    public PlaylistManagersTest(String id) {
        this.id = id;
        // For id Podcast37337 the prefix is
        // com.zenririo.aluthsongslk.Podcast37337.PlaylistManager., and action. or broadcast. names
        // are appended to it.
        this.prefix = "com.zenririo.aluthsongslk." + id + ".PlaylistManager.";
        this.file = id + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        AppRunner.setUp();
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.zenririo.aluthsongslk." + id + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // Only the five broadcast actions of this manager are registered, so broadcasts from other
        // managers are not recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each test starts from an empty static playlist, so whatever getPlaylist returns later
        // comes from that test's own steps.
        setPlaylist(null);
    }

    @Test
    public void loadGivesAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        // Builds a one-track playlist and writes it to the manager's file, giving LOAD a fresh
        // file to read.
        Playlist saved = new Playlist.PlaylistExpander(id + "/playlist_1", "Songs")
                .addTracks(new String[] { "one.mp3" }, new String[] { "One" }, new String[] { "First" }, new String[] { "asset" })
                .build();
        new Playlist.PlaylistLoader(saved).save(app, file);

        assertEquals("PLAYLIST_LOADED", load());
        assertEquals(id + "/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist();
        assertEquals(1, loaded.size());
        assertEquals("One", loaded.getItem(0).title);
        assertEquals(id + "/playlist_1", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, readStatus());

        // The static playlist is cleared first so the null checks below show that the stale and
        // missing loads set nothing.
        setPlaylist(null);
        File path = app.getFileStreamPath(file);
        // Backdates the file by 30 hours (108,000,000 ms), past the 24-hour (86,400,000 ms)
        // maximum age that load() sends, so the same file now counts as stale.
        assertTrue(path.setLastModified(System.currentTimeMillis() - 30 * 3600 * 1000L));
        assertEquals("PLAYLIST_NOT_LOADED", load());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(getPlaylist());
        assertEquals(PlaylistStatus.STALE, readStatus());

        assertTrue(path.delete());
        assertEquals("PLAYLIST_NOT_LOADED", load());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(getPlaylist());
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus());
    }

    @Test
    public void expandReadsTheFeedAndSavesThePlaylist() throws Exception {
        setPlaylist(seed());
        app.startService(expandIntent());
        // Expansion runs on the service's worker thread, so the test waits for both answers: the
        // expanded playlist and then its save, since SAVE_AFTER_EXPANDING is set.
        AppRunner.waitFor(() -> broadcasts.size() == 2);

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        List<String> episodes = Arrays.asList("Episode 3: Evening", "Episode 2: Noon", "Episode 1: Morning");
        assertEquals(episodes, titles(getPlaylist()));
        AudioItem noon = getPlaylist().getItem(1);
        assertEquals("http://localhost:18080/audio/noon.mp3", noon.uri);
        assertEquals(Arrays.asList("Mon, 14 Jan 2019 08:00:00 +0000", "Stub Podcast One", "Stub Host"),
                Arrays.asList(noon.year, noon.album, noon.artist));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        // Once the playlist is saved, every boolean status helper must report false; the cancel
        // test expects all of them to report true while expanding.
        for (Method helper : statusHelpers())
            assertFalse(helper.getName(), (Boolean) helper.invoke(null, app));

        // A new loader reads the saved file back, showing the file holds the expanded tracks and
        // not the empty seed.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, file);
        assertEquals(episodes, titles(loader.getPlaylist(app)));
        // The seed's origin and screen classes stay on the expanded playlist and in its file.
        for (Playlist expanded : Arrays.asList(getPlaylist(), loader.getPlaylist(app)))
            assertEquals(Arrays.asList(Playlist.PlaylistOrigin.MANUAL, "Owner", "Episode"),
                    Arrays.asList(expanded.origin, expanded.ownerClassName, expanded.episodeClassName));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Playlist seed = seed();
        setPlaylist(seed);
        // The gate must be created before it is installed, because it records the current default
        // selector as original so the finally block can put it back.
        FeedGate gate = new FeedGate();
        ProxySelector.setDefault(gate);
        try {
            app.startService(expandIntent());
            // A connection made by the manager asks the default ProxySelector for its route, so
            // entered reaching zero means the worker is now held inside that request.
            AppRunner.waitFor(() -> gate.entered.getCount() == 0);
            assertEquals(PlaylistStatus.EXPANDING, readStatus());
            for (Method helper : statusHelpers())
                assertTrue(helper.getName(), (Boolean) helper.invoke(null, app));

            // The cancel is sent while the expansion is still held at the gate, and the feed
            // request is let go only after the main thread has idled.
            app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
            AppRunner.idle();
            gate.release.countDown();
            AppRunner.waitFor(() -> broadcasts.size() == 1);
        } finally {
            // A second countDown on a released latch has no effect; it ensures a failed wait never
            // leaves the worker blocked, and the original selector is restored for later tests.
            gate.release.countDown();
            ProxySelector.setDefault(gate.original);
        }
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion must leave the very same seed object in place and write no file.
        assertSame(seed, getPlaylist());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void anExpandQueuedBeforeACancelIsReportedCancelledOnce() throws Exception {
        setPlaylist(seed());
        FeedGate gate = new FeedGate();
        ProxySelector.setDefault(gate);
        try {
            // A second expand waits behind one held on the feed when the cancel comes.
            app.startService(expandIntent());
            AppRunner.waitFor(() -> gate.entered.getCount() == 0);
            app.startService(expandIntent());
            app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
            AppRunner.idle();
            gate.release.countDown();
            // Wait until the manager's worker thread has handled everything queued.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            CountDownLatch handled = new CountDownLatch(1);
            new Handler((Looper) field.get(AppRunner.service(manager.asSubclass(Service.class)))).post(handled::countDown);
            AppRunner.waitFor(() -> handled.getCount() == 0);
        } finally {
            gate.release.countDown();
            ProxySelector.setDefault(gate.original);
        }
        // One error for each expand, both cancelled.
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts)
            heard.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        // The cancel applies to both the running and the queued expansion, each reporting its own
        // error, and no other broadcast is heard.
        assertEquals(Arrays.asList("broadcast.ERROR CANCELLED_EXPANDING", "broadcast.ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
    }

    @Test
    public void expandWithoutTheWebReportsAnErrorAndKeepsThePlaylist() throws Exception {
        Playlist seed = seed();
        setPlaylist(seed);
        // Stopping the web stub makes the feed unreachable, and the finally block restarts it so
        // later tests find it running.
        stubs.WebStub.stop();
        try {
            app.startService(expandIntent());
            AppRunner.waitFor(() -> broadcasts.size() == 1);
        } finally {
            stubs.WebStub.start();
        }
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus());
        assertSame(seed, getPlaylist());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    /** Holds the first feed request on the manager's worker thread until released. */
    private static class FeedGate extends ProxySelector {
        final ProxySelector  original = ProxySelector.getDefault();
        final CountDownLatch entered  = new CountDownLatch(1);
        final CountDownLatch release  = new CountDownLatch(1);

        @Override
        public List<Proxy> select(URI uri) {
            // Each call counts down entered and blocks until release opens; once release is at
            // zero, later calls pass at once.
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller still sees the interruption, and
                // the request then goes ahead without a proxy.
                Thread.currentThread().interrupt();
            }
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** What the screen seeds the manager with before EXPAND: no tracks, only the id and settings. */
    private Playlist seed() {
        // The expander is given only the identity fields, so EXPAND has to fill in the tracks from
        // the feed.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = id + "/playlist_1";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.ownerClassName = "Owner";
        expander.episodeClassName = "Episode";
        return expander.build();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        // Every manager is pointed at the Podcast37337 track arrays, so all of them expand the
        // same feed and the titles checked above hold for each.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37337_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37337_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37337_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37337_track_types);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Sends LOAD with the screens' one-day maximum age; returns the answer's broadcast name. */
    private String load() {
        // Clearing first makes broadcasts.get(0) the answer to this LOAD; for prefix +
        // "broadcast.PLAYLIST_LOADED" the returned name is PLAYLIST_LOADED.
        broadcasts.clear();
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        app.startService(intent);
        AppRunner.waitFor(() -> !broadcasts.isEmpty());
        return broadcasts.get(0).getAction().substring((prefix + "broadcast.").length());
    }

    private static List<String> titles(Playlist playlist) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            out.add(playlist.getItem(i).title);
        return out;
    }

    // Each manager names its static playlist accessors and status helpers its own way, so they are
    // found by signature.

    private Playlist getPlaylist() throws Exception {
        return (Playlist) method(Playlist.class).invoke(null);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        method(void.class, Playlist.class).invoke(null, playlist);
    }

    private PlaylistStatus readStatus() throws Exception {
        // The application is passed as the ContextWrapper argument to whichever static method
        // takes one and returns a PlaylistStatus.
        return (PlaylistStatus) method(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
    }

    private List<Method> statusHelpers() {
        List<Method> out = new ArrayList<>();
        // Collects every static boolean method taking exactly one ContextWrapper, whatever its
        // name, so each status check covers all of them.
        for (Method m : manager.getDeclaredMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == boolean.class
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] { ContextWrapper.class }))
                out.add(m);
        return out;
    }

    private Method method(Class<?> returns, Class<?>... params) {
        // Takes the first declared static method whose return type and parameter list match
        // exactly, makes it callable even if private, and fails with the manager id when none
        // matches; callers invoke it with a null receiver.
        for (Method m : manager.getDeclaredMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        throw new AssertionError(id + " has no static " + returns + Arrays.toString(params));
    }
}

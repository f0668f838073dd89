package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The track info tasks, against the stub web server and an asset of the app. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final List<Object> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private final TrackInfoCallback tags = info -> {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        results.add(info);
    };

    private final StreamInfoTask.LoadListener status = new StreamInfoTask.LoadListener() {
        @Override
        public void onLoaded(DownloadResult result) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    @Before
    public void setUp() {
        AppRunner.setUp();
    }

    private Object awaitResult() {
        AppRunner.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void assetTagsAreReadFromTheFile() throws Exception {
        new AssetInfoTask(tags).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio533186/playlist_5/noon.mp3"));

        TrackInfo info = (TrackInfo) awaitResult();
        assertEquals("Noon Tone", info.title);
        assertEquals("Stub Artist", info.artist);
        assertEquals("Stub Album", info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void webFileTagsAreReadAndAMissingFileGivesNull() {
        new HttpMetadataTask(tags).execute("http://localhost:18080/audio/evening.mp3");
        TrackInfo info = (TrackInfo) awaitResult();
        assertEquals("Evening Tone", info.title);
        assertEquals("Stub Band", info.artist);
        assertEquals("Second Stub Album", info.album);
        assertEquals("2020", info.year);

        results.clear();
        new HttpMetadataTask(tags).execute("http://localhost:18080/audio/missing.mp3");
        assertNull(awaitResult());
    }

    @Test
    public void liveStreamStatusIsReadFromIts7Html() throws Exception {
        // a listener on the air, so the counters and the song title are live
        InputStream listening = new URL("http://localhost:18080/stream").openStream();
        try {
            listening.read(new byte[1024]);

            new StreamInfoTask(status).execute("http://localhost:18080/stream");
            DownloadResult result = (DownloadResult) awaitResult();

            assertEquals(new ArrayList<String>(), errors);
            assertEquals(1, result.status);
            assertTrue(result.currentListeners >= 1);
            assertTrue(result.uniqueListeners >= 1);
            assertTrue(result.peakListeners >= result.currentListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(32, result.bitrate);
            // the song on the air: a tagged file's title or, for the untagged one, its name
            assertTrue(result.getSongTitle(), result.getSongTitle().length() > 0 && !result.getSongTitle().contains("<"));
        } finally {
            listening.close();
        }
    }

    @Test
    public void unreachableStreamGivesErrorThenEmptyResult() {
        new StreamInfoTask(status).execute("http://localhost:1/stream");

        assertSame(DownloadResult.empty(), awaitResult());
        assertEquals(1, errors.size());
        assertEquals("http://localhost:1/stream " + StreamInfoTask.IO_ERROR, errors.get(0));
    }
}

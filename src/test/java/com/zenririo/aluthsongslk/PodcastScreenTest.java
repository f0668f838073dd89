/*
 * Drives each Podcast section that the merged manifest declares under the home screen through the
 * same user steps: opening it from the home list, reading its episodes, and using its menus,
 * context menus, episode screen and preferences. A single User object holds the open screen, its
 * episode list and the feed read from the web, and each check compares what the screen shows with
 * that feed. Waits go through AppRunner, and some tests stop the web stub or hold its port to
 * force failures and cancels.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every job of a Podcast section, run in each Podcast section the manifest declares (an activity
 * Podcast&lt;digits&gt; whose parent is the home screen), driven from the home screen as a user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> sections() throws Exception {
        Properties config = new Properties();
        // The merged manifest's path comes from the test_config.properties resource on the test
        // class path, under the android_merged_manifest key.
        try (InputStream in = PodcastScreenTest.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest")));
        List<Object[]> sections = new ArrayList<>();
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            // A leading dot is stripped, so .Podcast37337 compares as Podcast37337; only names
            // made of Podcast plus digits whose parent ends in .HomeActivity become parameters.
            String name = activity.getAttribute("android:name").replaceFirst("^\\.", "");
            if (name.matches("Podcast\\d+")
                    && activity.getAttribute("android:parentActivityName").endsWith(".HomeActivity"))
                sections.add(new Object[] { name });
        }
        return sections;
    }

    private final String section;
    private final User user = new User();

    public PodcastScreenTest(String section) {
        this.section = section;
    }

    @Before
    public void setUp() throws Exception {
        AppRunner.setUp();
        user.openSection();
    }

    @Test
    public void episodesComeFromTheFeedThenFromTheSavedPlaylist() throws Exception {
        assertEquals(user.feedEpisodes, user.rows());

        // While the saved playlist is fresh, the screen shows it even with the web gone.
        user.screen.finish();
        stubs.WebStub.stop();
        user.openSection();
        assertEquals(user.feedEpisodes, user.rows());
    }

    @Test
    public void refreshReadsTheFeedAgainWithProgressAndCancels() throws Exception {
        Menu menu = ((Toolbar) user.screen.findViewById(R.id.toolbar)).getMenu();
        // Refresh expands the item's action view as its progress display and collapses it when
        // done, so waiting for the collapse means the refresh has finished.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        user.waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(user.feedEpisodes, user.rows());

        // Without the web the refresh fails: the progress stops and the episodes stay.
        stubs.WebStub.stop();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        user.waitFor(() -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(user.feedEpisodes, user.rows());

        // A refresh cancelled while the feed is on its way keeps the episodes. The screens send
        // no CANCEL; the manager takes it from any other part of the app.
        try (ServerSocket stall = new ServerSocket(18080, 1, InetAddress.getLoopbackAddress())) {
            // The web stub was stopped above, so this socket takes its port on the loopback
            // address; it accepts the feed request and never answers, and accept gives up after 10
            // seconds.
            stall.setSoTimeout(10000);
            assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
            AppRunner.idle();
            // Blocks until the manager's feed request connects, so the cancel below arrives while
            // the expansion is waiting on the feed.
            Socket feedRequest = stall.accept();
            user.screen.startService(new Intent("com.zenririo.aluthsongslk." + section
                    + ".PlaylistManager.action.CANCEL").setClassName(user.screen,
                    "com.zenririo.aluthsongslk." + section + "_PlaylistManager"));
            AppRunner.idle();
            // Closing the socket ends the held request; the wait below then polls the manager's
            // shared preferences until STATUS reads CANCELLED_EXPANDING.
            feedRequest.close();
        }
        user.waitFor(() -> "CANCELLED_EXPANDING".equals(user.screen.getSharedPreferences(
                "com.zenririo.aluthsongslk." + section + ".PlaylistManager", 0).getString("STATUS", "")));
        assertEquals(user.feedEpisodes, user.rows());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndPlaysIt() {
        int last = user.feedEpisodes.size() - 1;
        user.row(last).performClick();
        Activity episode = AppRunner.follow(user.screen);
        assertEquals(section + "_Episode", episode.getClass().getSimpleName());
        Episode expected = user.feed.get(last);
        assertEquals(expected.title, text(episode, R.id.episode_title));
        // The date line is the feed's pubDate parsed by DateParser and formatted as a date only,
        // with abbreviated names, so it follows the test's locale.
        assertEquals(DateUtils.formatDateTime(episode, DateParser.parse(expected.date).getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE), text(episode, R.id.episode_date));
        assertEquals(expected.description, text(episode, R.id.episode_description));

        episode.findViewById(R.id.episode_play).performClick();
        // Play on the episode screen must start the service on this episode and mark its row in
        // the section list.
        user.waitForPlaying(last);

        // Up from the episode screen must start the section screen again.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertEquals(user.screen.getClass().getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackFollowsTheMenusAndShowsInTheNotification() {
        // Stream, Pause, Stream again and Stop on the first episode, then Stream on the second and
        // Stop from the toolbar menu; after each stop the player must have left the foreground.
        user.choose(0, "Stream");
        user.waitForPlaying(0);

        user.choose(0, "Pause");
        user.waitFor(() -> user.player().isPaused());

        user.choose(0, "Stream");
        user.waitForPlaying(0);

        user.choose(0, "Stop");
        user.waitFor(() -> user.player().isStopped());
        assertTrue(shadowOf(user.player()).isForegroundStopped());

        user.choose(1, "Stream");
        user.waitForPlaying(1);
        shadowOf(user.screen).clickMenuItem(R.id.stop);
        user.waitFor(() -> user.player().isStopped());
        assertTrue(shadowOf(user.player()).isForegroundStopped());
    }

    @Test
    public void trackInfoShowsTheEpisode() throws Exception {
        // Each episode in turn, the section opened afresh for each: the first file of
        // podcast2.xml has no tags, the others have.
        for (int episode = 0; episode < user.feed.size(); episode++) {
            if (episode > 0) {
                user.screen.finish();
                user.openSection();
            }
            user.choose(episode, "Track info");
            user.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            // null for a file with no tags.
            TrackInfo tags;
            // The expected tags are read from the episode's file over the web with
            // MetadataTask.readTags.
            try (InputStream file = new URL(user.feed.get(episode).url).openStream()) {
                tags = MetadataTask.readTags(file);
            }
            String expected = user.feed.get(episode).title;
            // Podcast37344 and Podcast37385 show the title tag of the episode's file (it has one)
            // in its place.
            if (section.equals("Podcast37344") || section.equals("Podcast37385")) {
                expected = tags.title;
            }
            assertEquals(expected, text(info, R.id.title_text));
            assertEquals(user.feed.get(episode).description, text(info, R.id.description_text));
            // A file without tags must leave the artist line empty.
            assertEquals(tags != null ? tags.artist : "", text(info, R.id.artist_text));
        }
    }

    @Test
    public void shareFromTheMenuAndTheEpisode() {
        user.choose(0, "Stream");
        user.waitForPlaying(0);
        Menu menu = ((Toolbar) user.screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.share, 0));
        // The toolbar share sends "Listening to", the playing episode's title, a space and its
        // URL.
        assertEquals("Listening to " + user.feed.get(0).title + " " + user.feed.get(0).url, user.sharedText());

        user.choose(1, user.screen.getString(R.string.audio_context_menu_share));
        String text = user.sharedText();
        // The context menu share is checked only at its start and end, so any text between the
        // title and the URL is allowed.
        assertTrue(text, text.startsWith("Listening to " + user.feed.get(1).title)
                && text.endsWith(" " + user.feed.get(1).url));
    }

    @Test
    public void preferencesOpenFromTheMenu() {
        shadowOf(user.screen).clickMenuItem(R.id.preferences);
        Activity preferences = AppRunner.follow(user.screen);
        assertTrue(preferences instanceof PodcastPreferences);
        List<String> shown = AppRunner.texts(preferences.getWindow().getDecorView());
        // The preferences screen must show the play mode setting with its default, Stream.
        assertTrue(shown.toString(), shown.contains("Default play mode"));
        assertTrue(shown.toString(), shown.contains("Stream"));
    }

    @Test
    public void episodeIsDownloadedPlayedFromTheCacheAndDeleted() {
        // The status before the download is kept, so only statuses that differ from it are
        // recorded.
        String before = user.status(1);
        user.choose(1, "Download");
        AudioCacheService cache = AppRunner.service(AudioCacheService.class);
        // The cache service must be in the foreground with a Downloading notification right after
        // the choice.
        assertEquals("Downloading", shadowOf(shadowOf(cache).getLastForegroundNotification())
                .getContentTitle().toString());
        // The row's status, seen after each step of the main thread.
        List<String> statuses = new ArrayList<>();
        // watch runs the main looper one task at a time, so a short-lived status such as Waiting
        // to download is still seen before the row reaches Downloaded; each distinct status is
        // recorded once, in order.
        user.watch(() -> {
            String status = user.status(1);
            if (status != null && !status.equals(before) && !statuses.contains(status))
                statuses.add(status);
        }, () -> "Downloaded".equals(user.status(1)));
        assertEquals("Waiting to download", statuses.get(0));
        assertTrue(shadowOf(cache).isForegroundStopped());

        user.choose(1, "Play");
        user.waitFor(() -> user.player() != null && user.player().isPlaying());
        assertEquals(user.feed.get(1).url, user.player().getCurrentItem().uri);
        // Playing from the cache must report the feed URL as the item without streaming it.
        assertFalse(user.player().isStreaming());
        user.choose(1, "Stop");
        user.waitFor(() -> user.player().isStopped());

        user.choose(1, "Delete download");
        user.waitFor(() -> !"Downloaded".equals(user.status(1)));
        // Deleting must move the row away from Downloaded and show this toast.
        assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** An episode as the feed gives it. */
    private static final class Episode {
        String title;
        String description;
        String date;
        String url;
    }

    /** Does what the user does on the section's screen, and reads what it shows. */
    private final class User {
        /**
         * The section screen opened last; each openSection replaces it.
         */
        Activity screen;
        RecyclerView list;
        List<Episode> feed;
        /** Title and description of each episode, as its row should show them. */
        List<List<String>> feedEpisodes;

        /** Opens the section from the home screen and waits for its episodes. */
        void openSection() throws Exception {
            Activity home = AppRunner.launchHome();
            String label = null;
            for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities)
                if (info.name.endsWith("." + section))
                    label = info.loadLabel(home.getPackageManager()).toString();
            ListView sections = (ListView) home.findViewById(R.id.sections);
            int position = -1;
            for (int i = 0; i < sections.getAdapter().getCount(); i++)
                if (sections.getAdapter().getItem(i).toString().equals(label))
                    position = i;
            shadowOf(sections).performItemClick(position);
            screen = AppRunner.follow(home);
            list = (RecyclerView) screen.findViewById(R.id.recycler);
            // On a reopen the feed read earlier is kept, which matters once the web stub has been
            // stopped.
            if (feed == null)
                readFeed();
            // The adapter must first hold one item per feed episode.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == feed.size());
            // The rows are laid out, and the cache service the menus need is running.
            waitFor(() -> AppRunner.service(AudioCacheService.class) != null && rows().size() == feed.size());
        }

        /** The episodes of the feed the section's track list names, read from the web. */
        private void readFeed() throws Exception {
            // The array is looked up by name, such as Podcast37337_track_files; its first entry is
            // the feed URL, which DocumentBuilder.parse fetches and parses.
            int files = screen.getResources().getIdentifier(section + "_track_files", "array",
                    screen.getPackageName());
            Document rss = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(screen.getResources().getStringArray(files)[0]);
            feed = new ArrayList<>();
            feedEpisodes = new ArrayList<>();
            NodeList items = rss.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                Episode episode = new Episode();
                // Each item must have a title, a description, a pubDate and an enclosure; a
                // missing element makes item(0) null and ends in a NullPointerException.
                episode.title = item.getElementsByTagName("title").item(0).getTextContent();
                episode.description = item.getElementsByTagName("description").item(0).getTextContent();
                episode.date = item.getElementsByTagName("pubDate").item(0).getTextContent();
                episode.url = ((Element) item.getElementsByTagName("enclosure").item(0)).getAttribute("url");
                feed.add(episode);
                List<String> row = new ArrayList<>();
                row.add(episode.title);
                row.add(episode.description);
                feedEpisodes.add(row);
            }
        }

        /** The rows as they show now: title and description (a row's status line left out). */
        List<List<String>> rows() {
            // Only children that fit the measured area exist, so a full match with the feed needs
            // every row to fit in 1080 by 1920 pixels.
            layOut();
            List<List<String>> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                rows.add(AppRunner.texts(list.getChildAt(i)).subList(0, 2));
            return rows;
        }

        View row(int position) {
            layOut();
            // A position is used as a child index, which matches the adapter position only while
            // the rows are laid out from the top.
            return list.getChildAt(position);
        }

        /** The status line of a row, null when it shows none. */
        String status(int position) {
            TextView status = (TextView) row(position).findViewById(R.id.row_status);
            // A status that is invisible or gone counts as none.
            return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
        }

        private void layOut() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // Lays the list out at a fixed 1080 by 1920 pixel size so its children exist and are
            // positioned.
            list.layout(0, 0, 1080, 1920);
        }

        /** Long-presses a row and picks an item of its context menu by its title. */
        void choose(int position, String title) {
            // The long press must be handled, and the context menu it opens is taken as the latest
            // dialog, an AlertDialog whose list holds the items.
            assertTrue(row(position).performLongClick());
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView items = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getAdapter().getItem(i).toString().equals(title)) {
                    shadowOf(items).performItemClick(i);
                    return;
                }
            }
            // No item matched, so the failure lists every text the dialog shows.
            throw new AssertionError("no " + title + " in " + AppRunner.texts(dialog.getWindow().getDecorView()));
        }

        /** The text of the share the screen just sent. */
        String sharedText() {
            // Pending main-thread work runs first so the share intent has been started before it
            // is read.
            AppRunner.idle();
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            return sent.getStringExtra(Intent.EXTRA_TEXT);
        }

        AudioService player() {
            return AppRunner.service(AudioService.class);
        }

        /** Waits until the episode plays: its row is the marked one and the notification names it. */
        void waitForPlaying(int position) {
            // Playing alone is not enough: the row must also be activated, so the list has caught
            // up with the service.
            waitFor(() -> player() != null && player().isPlaying() && row(position).isActivated());
            assertEquals(feed.get(position).url, player().getCurrentItem().uri);
            Notification shown = shadowOf(player()).getLastForegroundNotification();
            assertEquals(feed.get(position).title, shadowOf(shown).getContentTitle().toString());
        }

        void waitFor(BooleanSupplier condition) {
            AppRunner.waitFor(condition);
        }

        /** Runs the main thread one task at a time, calling look after each, until done holds. */
        void watch(Runnable look, BooleanSupplier done) {
            // Ten seconds from now; the timeout is checked only while the looper is idle, so a
            // busy looper keeps the loop going.
            long end = System.currentTimeMillis() + 10000;
            while (!done.getAsBoolean()) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                } else {
                    assertTrue("timed out", System.currentTimeMillis() < end);
                    try {
                        // When nothing is queued, sleeps 5 ms so work from other threads can post
                        // to the main looper.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                // look runs after every step, busy or idle, so a status the main thread sets is
                // seen before the next task can change it.
                look.run();
            }
        }
    }
}

/*
 * Parameterized Robolectric tests that run once for each Audio section found in the merged
 * manifest. Each run opens its section from the home screen's list and checks the playlist rows,
 * playback controls, rotation, shuffle and repeat, the track info dialogs, setting sounds, sharing
 * and feed refresh. sections() reads the manifest before any Android code runs. For each run, the
 * constructor stores the section id, and openFromHome resets the app through AppRunner.setUp
 * before opening a fresh Screen. The nested Screen helper does the driving: it finds rows, menus
 * and dialogs, taps them, idles the main looper after each action and polls until a wanted state
 * appears. Expected titles, files and types come from the section's own string arrays, so the
 * checks follow whatever tracks that section lists.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs of every Audio section in the manifest (an activity Audio&lt;digits&gt; whose parent is
 * the home screen), each opened from the home screen and driven as its user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AudioScreenTest {

    /** The Audio sections declared in the manifest (the runner needs them before Android runs). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() throws Exception {
        // The path of the merged manifest comes from this properties resource on the test
        // classpath, under the key android_merged_manifest read just below.
        Properties config = new Properties();
        try (InputStream in = AudioScreenTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        // getAttribute takes the qualified name as written, such as android:name, and returns an
        // empty string when the attribute is absent; an empty string matches neither check below,
        // so such an activity is skipped.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(config.getProperty("android_merged_manifest")).getElementsByTagName("activity");
        List<Object[]> sections = new ArrayList<>();
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            String name = activity.getAttribute("android:name");
            // The name may be fully qualified or start with a dot, as in
            // com.zenririo.aluthsongslk.Audio533186 or .Audio533186. Either form yields the
            // parameter Audio533186, the text after the last dot. Only sections whose parent
            // activity name ends with .HomeActivity are kept.
            if (name.matches("(com\\.zenririo\\.aluthsongslk)?\\.Audio\\d+")
                    && activity.getAttribute("android:parentActivityName").endsWith(".HomeActivity"))
                sections.add(new Object[]{name.substring(name.lastIndexOf('.') + 1)});
        }
        // Each Object[] holds one id, which the constructor receives and the Parameters name {0}
        // uses to label the run.
        return sections;
    }

    /**
     * Simple class name of the section's activity, for example Audio533186. It is also the prefix
     * of the section's string arrays, its asset folder and its saved playlist file.
     */
    private final String id;
    /**
     * Tests that rotate or reopen replace this Screen, so later calls act on the new activity
     * rather than the destroyed one.
     */
    private Screen screen;

    public AudioScreenTest(String id) {
        this.id = id;
    }

    @Before
    public void openFromHome() {
        // Runs before Screen.open, which launches the home screen through AppRunner.
        AppRunner.setUp();
        screen = Screen.open(id);
    }

    @Test
    public void playlistShowsTracksAndCurrentTrack() {
        // Every track but a feed has its row, in order, with its title and description.
        List<String> titles = screen.rowTitles();
        // Rows must appear in array order, so each row index found has to be greater than the one
        // before. A title missing from the list gives indexOf -1, which fails this check before
        // rowTexts could be called with it.
        int last = -1;
        for (int i = 0; i < screen.array("files").length; i++) {
            // index returns -1 when the section has no feed, and -1 never equals i, so every track
            // is then checked.
            if (i == screen.index("podcast"))
                continue;
            int row = titles.indexOf(screen.array("titles")[i]);
            assertTrue(row > last);
            assertTrue(screen.rowTexts(row).contains(screen.array("descriptions")[i]));
            last = row;
        }
        assertTrue(screen.row(0).isActivated());

        // The web file's row is found by the title of the first track typed remote. Tapping it
        // must move the activated state off row 0 and add the playing-state text to its own row.
        int web = screen.rowOf("remote");
        screen.tap(web);
        screen.waitFor(AudioService.PlayerState.Playing);
        assertTrue(screen.row(web).isActivated());
        assertFalse(screen.row(0).isActivated());
        assertTrue(screen.rowTexts(web).contains(screen.activity.getString(R.string.player_state_playing)));

        screen.menu(R.id.goto_current_track);
        assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackWithEveryControl() {
        // rowOf matches the title of the first asset track, so that title has to appear in the
        // list for the row to be found.
        int asset = screen.rowOf("asset");
        String title = screen.rowTitles().get(asset);
        screen.tap(asset);
        screen.waitFor(AudioService.PlayerState.Playing);
        assertEquals(title, screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        // The seek bar works in milliseconds: its maximum equals the decoder's FILE_DURATION, and
        // drag below sets a millisecond value.
        assertEquals(PhoneDecoder.FILE_DURATION, screen.seekBar().getMax());
        assertEquals(View.VISIBLE, screen.view(R.id.pause).getVisibility());
        assertEquals(title, screen.notificationTitle());
        assertEquals(screen.activity.getClass().getName(), screen.notificationOpens());

        // Dragging to 1000 ms shows 0:01. The service position is checked with >= because playback
        // keeps moving while the looper idles after the drag.
        screen.drag(1000);
        assertEquals("0:01", screen.text(R.id.time_current));
        assertTrue(screen.service().getPosition() >= 1000);

        // Each control is followed by waitFor, which polls through AppRunner until the service
        // reports the state, so changes landing on later looper turns are still seen.
        screen.click(R.id.pause);
        screen.waitFor(AudioService.PlayerState.Paused);
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        assertTrue(screen.rowTexts(asset).contains(screen.activity.getString(R.string.player_state_paused)));
        screen.click(R.id.play);
        screen.waitFor(AudioService.PlayerState.Playing);

        // Next moves to the row after the asset, so the asset must not be the last row; prev then
        // returns to the asset's title.
        screen.click(R.id.next);
        screen.waitFor(AudioService.PlayerState.Playing);
        assertEquals(screen.rowTitles().get(asset + 1), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.waitFor(AudioService.PlayerState.Playing);
        assertEquals(title, screen.text(R.id.track_title));

        screen.menu(R.id.stop);
        screen.waitFor(AudioService.PlayerState.Stopped);
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
        assertEquals("0:00", screen.text(R.id.time_current));
        assertNull(screen.notificationTitle());
    }

    @Test
    public void playbackSurvivesRotation() {
        int asset = screen.rowOf("asset");
        String title = screen.rowTitles().get(asset);
        screen.tap(asset);
        screen.waitFor(AudioService.PlayerState.Playing);

        // AppRunner.rotate gives back the recreated activity. The old Screen would keep reading
        // the destroyed activity's views.
        screen = new Screen(AppRunner.rotate(screen.activity), id);
        // The title may appear only on a later looper turn after the recreation, so it is polled
        // for rather than read at once.
        screen.waitFor(() -> title.equals(screen.text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.view(R.id.pause).getVisibility());
        assertTrue(screen.row(asset).isActivated());
        screen.click(R.id.pause);
        screen.waitFor(AudioService.PlayerState.Paused);
        assertEquals(View.VISIBLE, screen.view(R.id.play).getVisibility());
    }

    @Test
    public void blinkingTimeEndsWithItsScreen() {
        // The time blinks while paused or while stopped, as each screen has it; the screen a
        // rotation destroyed blinks no more.
        screen.tap(screen.rowOf("asset"));
        screen.waitFor(AudioService.PlayerState.Playing);
        screen.click(R.id.pause);
        screen.waitFor(AudioService.PlayerState.Paused);
        // Runs once while paused and once while stopped, so both states are checked on a destroyed
        // screen.
        rotateAndCheckTheOldTimeStaysStill();
        screen.menu(R.id.stop);
        screen.waitFor(AudioService.PlayerState.Stopped);
        rotateAndCheckTheOldTimeStaysStill();
    }

    /**
     * The view is taken before rotating, so it belongs to the activity the rotation destroys. If
     * that activity kept blinking, this view's visibility would change between the idles below.
     */
    private void rotateAndCheckTheOldTimeStaysStill() {
        View time = screen.view(R.id.time_current);
        screen = new Screen(AppRunner.rotate(screen.activity), id);
        int shown = time.getVisibility();
        for (int i = 0; i < 3; i++) {
            // Three idles of 500 ms each. Any change in the old view's visibility between two
            // reads fails the test.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(shown, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        // The shuffle indicator toggles the mode and shows a toast. checked() rebuilds the toolbar
        // menu first, so its check mark shows the mode now in force.
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.checked(R.id.shuffle_mode_on));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        screen.menu(R.id.shuffle_mode_on);
        assertTrue(screen.checked(R.id.shuffle_mode_on));

        // The repeat indicator cycles through three modes: current song, all songs, then off. The
        // menu item afterwards sets single-track repeat directly.
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(screen.activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.menu(R.id.repeat_mode_single);
        assertTrue(screen.checked(R.id.repeat_mode_single));

        // Repeating the current song plays it again at its end.
        int asset = screen.rowOf("asset");
        screen.tap(asset);
        screen.waitFor(AudioService.PlayerState.Playing);
        // Idling 500 ms past the file's length lets the track end and start again. The wait and
        // the unchanged title show that it restarted on the same row.
        ShadowLooper.idleMainLooper(PhoneDecoder.FILE_DURATION + 500, java.util.concurrent.TimeUnit.MILLISECONDS);
        screen.waitFor(AudioService.PlayerState.Playing);
        assertEquals(screen.rowTitles().get(asset), screen.text(R.id.track_title));

        // Both modes are remembered by the next visit.
        screen = Screen.open(id);
        assertTrue(screen.checked(R.id.shuffle_mode_on));
        assertTrue(screen.checked(R.id.repeat_mode_single));
    }

    @Test
    public void trackInfoOfAnAssetAWebFileAndALiveStream() throws Exception {
        // trackInfo returns the texts of the info dialog, and the first of them is the row's
        // title.
        List<String> asset = screen.trackInfo(screen.rowOf("asset"));
        assertEquals(screen.rowTitles().get(screen.rowOf("asset")), asset.get(0));
        TrackInfo tags;
        // The expected tags are read from the same packaged asset with MetadataTask.readTags, so
        // the check follows whatever tags the file carries.
        try (InputStream in = screen.activity.getAssets().open(screen.assetPath())) {
            tags = MetadataTask.readTags(in);
        }
        // Audio533804 shows only the title and description of a file and ignores what its file
        // tasks read, as its own comment says; every other screen shows the file's tags.
        boolean showsTags = !"Audio533804".equals(id);
        // When showsTags is false, the assertion requires that not all of the tags appear, rather
        // than merely not requiring them.
        assertEquals(showsTags, asset.containsAll(Arrays.asList(tags.artist, tags.album, tags.year)));

        List<String> web = screen.trackInfo(screen.rowOf("remote"));
        // The file name after the last slash of the remote URL, such as morning.mp3, selects the
        // tags stubTags expects. An unknown name gives an empty list, and containsAll of an empty
        // list is true.
        String file = screen.array("files")[screen.index("remote")];
        // subList(0, 1) compares only the first text, wrapped as a one-element list.
        assertEquals(Arrays.asList(screen.rowTitles().get(screen.rowOf("remote"))), web.subList(0, 1));
        assertEquals(showsTags, web.containsAll(stubTags(file.substring(file.lastIndexOf('/') + 1))));

        // A live stream's first text starts with the row title and may carry more after it. Some
        // text must also start with the online status string; the whole list is the failure
        // message.
        List<String> stream = screen.trackInfo(screen.rowOf("stream"));
        String status = screen.activity.getString(R.string.metadata_status_online);
        assertTrue(stream.get(0).startsWith(screen.rowTitles().get(screen.rowOf("stream"))));
        assertTrue(stream.toString(), stream.stream().anyMatch(text -> text.startsWith(status)));
    }

    @Test
    public void trackInfoFailsWithoutTheWeb() {
        // With the stub server stopped, the tag request for the remote file cannot succeed.
        stubs.WebStub.stop();
        List<String> web = screen.trackInfo(screen.rowOf("remote"));
        String file = screen.array("files")[screen.index("remote")];
        // The dialog shows the row's own title, without the file's tags.
        assertEquals(screen.rowTitles().get(screen.rowOf("remote")), web.get(0));
        assertFalse(web.containsAll(stubTags(file.substring(file.lastIndexOf('/') + 1))));
    }

    @Test
    public void soundsSetThroughThePermissionFlow() {
        // Both grants start out denied: the write-settings app op and storage. Setting the first
        // sound therefore goes through the dialog, the system settings screen and then the runtime
        // permission request, in that order.
        screen.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int asset = screen.rowOf("asset");
        String title = screen.rowTitles().get(asset);

        screen.longPress(asset, R.string.audio_context_menu_notification_sound);
        // The positive answer starts the system's manage-write-settings screen for a result. The
        // test turns the app op on before delivering RESULT_OK, as returning from that screen with
        // the switch on would.
        screen.answer(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        screen.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // grant checks that storage was requested last, grants it and delivers the result with
        // that request's own code.
        screen.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.waitForToast(screen.activity.getString(R.string.sound_set_as, title,
                screen.activity.getString(R.string.notification_sound)));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_NOTIFICATION));

        // Both grants are now held, so the next two picks go straight to their toasts.
        screen.longPress(asset, R.string.audio_context_menu_ringtone);
        screen.waitForToast(screen.activity.getString(R.string.sound_set_as, title,
                screen.activity.getString(R.string.ringtone)));
        screen.longPress(asset, R.string.audio_context_menu_alarm_sound);
        screen.waitForToast(screen.activity.getString(R.string.sound_set_as, title,
                screen.activity.getString(R.string.alarm_sound)));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen.activity, RingtoneManager.TYPE_ALARM));

        // A live stream cannot be set as a sound; the toast names the kind of sound that could not
        // be set.
        screen.longPress(screen.rowOf("stream"), R.string.audio_context_menu_alarm_sound);
        screen.waitForToast(screen.activity.getString(R.string.unable_to_set_live_stream,
                screen.activity.getString(R.string.alarm_sound)));
    }

    @Test
    public void shareFromTheMenuAndTheTrack() {
        int web = screen.rowOf("remote");
        String title = screen.rowTitles().get(web);
        String file = screen.array("files")[screen.index("remote")];
        screen.tap(web);
        screen.waitFor(AudioService.PlayerState.Playing);
        screen.menu(R.id.share);
        // The menu's share text is listening_to formatted with the title, then a space and the
        // file's URL from the files array.
        assertEquals(screen.activity.getString(R.string.listening_to, title) + " " + file, screen.sharedText());

        screen.longPress(screen.rowOf("asset"), R.string.audio_context_menu_share);
        // The expected prefix is listening_to formatted with an empty title.
        assertTrue(screen.sharedText().startsWith(screen.activity.getString(R.string.listening_to, "")));
    }

    @Test
    public void feedPlaylistLoadsExpandsRefreshesAndCancels() throws Exception {
        // -1 means the section lists no podcast track.
        int feed = screen.index("podcast");
        if (feed < 0) {
            // Only a playlist with a feed can be expanded, so only it offers refresh.
            assertFalse(screen.hasMenu(R.id.refresh));
            return;
        }
        // Expanded from the feed on the first visit: its episodes replace it.
        int rows = screen.rowCount();
        assertFalse(screen.rowTitles().contains(screen.array("titles")[feed]));
        // The non-feed tracks number files.length - 1. More rows than that means the feed added at
        // least one episode in its place.
        assertTrue(rows > screen.array("files").length - 1);
        // The expanded playlist is saved in the app's private files directory as
        // <id>_playlist.json.
        assertTrue(screen.activity.getFileStreamPath(id + "_playlist.json").exists());

        // Loaded from the saved file on the next visit, so the web is not needed.
        stubs.WebStub.stop();
        screen = Screen.open(id);
        // The same row count with the stub stopped shows that the list came from the saved file.
        assertEquals(rows, screen.rowCount());

        // Refreshing without the web keeps the list, and stops the progress.
        screen.menu(R.id.refresh);
        // refreshing() reads whether the refresh item's action view is expanded, and the test
        // treats that as the progress indicator.
        screen.waitFor(() -> !screen.refreshing());
        assertEquals(rows, screen.rowCount());

        // A refresh cancelled while the feed is on its way keeps the list as it was. The screens
        // send no CANCEL; the manager takes it from any other part of the app.
        try (ServerSocket stall = new ServerSocket(18080, 1, InetAddress.getLoopbackAddress())) {
            screen.menu(R.id.refresh);
            assertTrue(screen.refreshing());
            Socket feedRequest = stall.accept();
            // The cancel goes straight to the section's manager service, whose class name is
            // <id>_PlaylistManager, with an action built from the same id.
            Intent cancel = new Intent("com.zenririo.aluthsongslk." + id + ".PlaylistManager.action.CANCEL")
                    .setClassName(screen.activity, "com.zenririo.aluthsongslk." + id + "_PlaylistManager");
            screen.activity.startService(cancel);
            AppRunner.idle();
            // The stalled request is closed only after the cancel has been handled on the looper.
            feedRequest.close();
        }
        // The manager records CANCELLED_EXPANDING under STATUS in its own shared preferences. The
        // empty default keeps the poll going until that value appears.
        screen.waitFor(() -> "CANCELLED_EXPANDING".equals(screen.activity.getSharedPreferences(
                "com.zenririo.aluthsongslk." + id + ".PlaylistManager", 0).getString("STATUS", "")));
        assertEquals(rows, screen.rowCount());

        // With the web back, refresh expands the feed again.
        stubs.WebStub.start();
        screen.menu(R.id.refresh);
        screen.waitFor(() -> !screen.refreshing());
        assertEquals(rows, screen.rowCount());
    }

    /** The tags the stub web server's files carry (see stubs/README.md). */
    private static List<String> stubTags(String file) {
        // Keyed by file name only; any other name gives an empty list.
        switch (file) {
            case "morning.mp3": return Arrays.asList("Stub Artist", "Stub Album", "2019");
            case "noon.mp3": return Arrays.asList("Stub Artist", "Stub Album", "2019");
            case "evening.mp3": return Arrays.asList("Stub Band", "Second Stub Album", "2020");
            case "night.mp3": return Arrays.asList("Stub Band", "Second Stub Album", "2020");
            default: return Arrays.asList();
        }
    }

    /** Drives one Audio screen as its user does and reads what it shows. */
    private static final class Screen {
        /**
         * Fixed for this Screen; a rotation makes a new Screen instead of changing this field.
         */
        final Activity activity;
        final String id;

        private Screen(Activity activity, String id) {
            this.activity = activity;
            this.id = id;
        }

        /** Opens the section from the home screen, as the user taps its row there. */
        static Screen open(String id) {
            Activity home = AppRunner.launchHome();
            int row = -1;
            try {
                // A section's row on the home list is taken to be its position among the manifest
                // activities whose parent is HomeActivity, counted in manifest order. For example,
                // if the second such activity is the id, row ends at 1. If no name matches, row
                // ends at the last such position.
                for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(),
                        PackageManager.GET_ACTIVITIES).activities) {
                    if (HomeActivity.class.getName().equals(info.parentActivityName)) {
                        row++;
                        if (info.name.endsWith("." + id))
                            break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Turns the checked exception into a test failure.
                throw new AssertionError(e);
            }
            shadowOf((ListView) home.findViewById(R.id.sections)).performItemClick(row);
            // follow returns the activity that the click started. The class-name check confirms
            // that the tap reached the wanted section.
            Screen screen = new Screen(AppRunner.follow(home), id);
            assertEquals(id, screen.activity.getClass().getSimpleName());
            // The screen counts as ready once its list has rows and no refresh is running, so
            // tests start after any first feed expansion has finished.
            screen.waitFor(() -> screen.rowCount() > 0 && !screen.refreshing());
            return screen;
        }

        /** Where the screen's bundled track is packaged: assets/&lt;id&gt;/&lt;playlist&gt;/&lt;file&gt;. */
        String assetPath() throws java.io.IOException {
            // Fails the test when no listed entry ends with the asset's file name.
            String file = array("files")[index("asset")];
            for (String path : activity.getAssets().list(id))
                if (path.endsWith("/" + file))
                    return id + "/" + path;
            throw new AssertionError(file + " is not packaged");
        }

        /**
         * Looks up the array <id>_track_<name>, for example Audio533186_track_titles. files,
         * titles, descriptions and types are read with the same index, one entry per track. An
         * unknown name gives identifier 0, for which getStringArray throws.
         */
        String[] array(String name) {
            return activity.getResources().getStringArray(activity.getResources()
                    .getIdentifier(id + "_track_" + name, "array", activity.getPackageName()));
        }

        /** Index in the track arrays of the first track of a type, -1 if none. */
        int index(String type) {
            return Arrays.asList(array("types")).indexOf(type);
        }

        /** The list row of the first track of a type. */
        int rowOf(String type) {
            // For a type the section lacks, index gives -1 and the array access throws, so rowOf
            // suits only types the section has.
            return rowTitles().indexOf(array("titles")[index(type)]);
        }

        RecyclerView list() {
            return (RecyclerView) activity.findViewById(R.id.recycler);
        }

        int rowCount() {
            RecyclerView.Adapter adapter = list().getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }

        View row(int position) {
            // Scrolls and idles first so the holder at that position is laid out.
            // findViewHolderForAdapterPosition returns null for a row that is not laid out.
            list().scrollToPosition(position);
            AppRunner.idle();
            return list().findViewHolderForAdapterPosition(position).itemView;
        }

        List<String> rowTexts(int position) {
            return AppRunner.texts(row(position));
        }

        List<String> rowTitles() {
            // Scrolls each row into view in turn and takes its first text as its title.
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rowCount(); i++)
                titles.add(rowTexts(i).get(0));
            return titles;
        }

        void tap(int position) {
            row(position).performClick();
            AppRunner.idle();
        }

        /** Long-presses a row and picks an item of the context menu that comes up. */
        void longPress(int position, int itemTitle) {
            row(position).performLongClick();
            AppRunner.idle();
            // The context menu is the latest dialog, whose list items' toString values are the
            // labels. If no label matches, the test fails with the row number.
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = menu.getListView();
            String wanted = activity.getString(itemTitle);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (wanted.equals(items.getAdapter().getItem(i).toString())) {
                    shadowOf(items).performItemClick(i);
                    AppRunner.idle();
                    return;
                }
            }
            throw new AssertionError("no " + wanted + " in the menu of row " + position);
        }

        /**
         * Long-press, Track info: the texts of the info dialog (2) once the screen has removed its
         * progress dialog (3).
         */
        List<String> trackInfo(int position) {
            // Counting progress dialogs before and after requires the long press to show exactly
            // one new one.
            long progressShown = progressDialogsShown();
            longPress(position, R.string.audio_context_menu_track_info);
            assertEquals(progressShown + 1, progressDialogsShown());
            // The progress dialog goes away only after the info has been gathered, which can take
            // several looper turns or a web request, so it is polled for.
            waitFor(() -> shadowOf(activity).getDialogById(3) == null);
            Dialog info = shadowOf(activity).getDialogById(2);
            assertTrue(info != null && info.isShowing());
            List<String> texts = AppRunner.texts(info.findViewById(R.id.scrollview));
            // Closes the info dialog with its positive button before removing it.
            answer(AlertDialog.BUTTON_POSITIVE);
            // Robolectric prepares a managed dialog only when it creates it, where Android prepares
            // it on every showDialog: dropped here, the next showDialog(2) creates and fills it.
            activity.removeDialog(2);
            AppRunner.idle();
            return texts;
        }

        long progressDialogsShown() {
            // Counts every dialog shown so far in the test, so only the difference between two
            // calls means anything.
            return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).count();
        }

        Menu toolbarMenu() {
            return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        }

        boolean hasMenu(int itemId) {
            return toolbarMenu().findItem(itemId) != null;
        }

        void menu(int itemId) {
            // Asserting the item exists first makes a missing item fail clearly;
            // performIdentifierAction would otherwise just return false.
            assertNotNull(toolbarMenu().findItem(itemId));
            toolbarMenu().performIdentifierAction(itemId, 0);
            AppRunner.idle();
        }

        boolean checked(int itemId) {
            // Invalidating and idling rebuilds the menu, so its check states match the activity's
            // current modes.
            activity.invalidateOptionsMenu();
            AppRunner.idle();
            return toolbarMenu().findItem(itemId).isChecked();
        }

        boolean refreshing() {
            MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
            // Screens without a refresh item never count as refreshing.
            return refresh != null && refresh.isActionViewExpanded();
        }

        View view(int viewId) {
            return activity.findViewById(viewId);
        }

        String text(int viewId) {
            return ((TextView) view(viewId)).getText().toString();
        }

        SeekBar seekBar() {
            return (SeekBar) view(R.id.seekbar);
        }

        void click(int viewId) {
            view(viewId).performClick();
            AppRunner.idle();
        }

        /** Drags the seek bar's thumb to a position, as a finger does. */
        void drag(int millis) {
            // setProgress alone reports fromUser false, so the listener is called by hand in the
            // order a touch produces: start, a progress change with fromUser true, then stop.
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar());
            seekBar().setProgress(millis);
            listener.onProgressChanged(seekBar(), millis, true);
            listener.onStopTrackingTouch(seekBar());
            AppRunner.idle();
        }

        /** Taps a button of the dialog on top. */
        void answer(int button) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // The dialog on top is cast to the support library's AlertDialog; a platform
            // AlertDialog there would fail the cast.
            AppRunner.idle();
        }

        /** The user's switch on the system's "modify system settings" screen. */
        void allowWriteSettings(int mode) {
            ((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                    android.os.Process.myUid(), activity.getPackageName(), mode);
        }

        void grant(String permission) {
            // Fails unless the permission was the first one in the most recent request.
            assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            int code = shadowOf(activity).getLastRequestedPermission().requestCode;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            activity.onRequestPermissionsResult(code, new String[]{permission},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            AppRunner.idle();
        }

        AudioService service() {
            return AppRunner.service(AudioService.class);
        }

        void waitFor(AudioService.PlayerState state) {
            // service() can be null before any playback starts, so it is checked before its state
            // is read.
            waitFor(() -> service() != null && service().getState() == state);
        }

        void waitFor(java.util.function.BooleanSupplier condition) {
            AppRunner.waitFor(condition);
        }

        void waitForToast(String text) {
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        }

        /** The title of the player's notification, null when none is up. */
        String notificationTitle() {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications())
                return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            return null;
        }

        /** The screen the player's notification opens. */
        String notificationOpens() {
            NotificationManager manager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            // Expects at least one notification; get(0) throws when none is posted. Reads the
            // target component of the intent saved in its content PendingIntent.
            return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName();
        }

        /** The text of the share the screen just sent, from the chooser or the send intent. */
        String sharedText() {
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // A chooser is unwrapped to the send intent it carries before the action is checked.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            return sent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }
}

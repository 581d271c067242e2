/*
 * Robolectric tests for the playlist screens and the Playlist model beneath them. EachScreen runs
 * once per screen class, with the titles that screen should list and whether its toolbar menu
 * should carry a refresh item. It checks the rows, the shuffle and repeat controls, and moving the
 * cursor of a stopped player. Audio280491AndRules checks the broadcasts a playlist manager sends
 * while loading, expanding and saving, then drives Playlist's advance, previous, shuffle and
 * save/load directly. Every test builds its own Device and calls settle or await after each
 * action, so queued work has finished before anything is asserted.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.fennelio.musik1.Playlist.ExpandTrigger;
import com.fennelio.musik1.Playlist.RepeatMode;
import com.fennelio.musik1.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist model and the three playlist managers. EachScreen runs the jobs on the three screens;
 * Audio280491AndRules runs that screen's manager jobs, the error paths of Audio281153's manager and the rules of the model
 * beneath them.
 */
@RunWith(Enclosed.class)
public class PlaylistTest {
    /**
     * Prefix of the Audio280491 manager's broadcast actions; record appends ".broadcast." and the
     * action suffix to it.
     */
    private static final String MANAGER = "com.fennelio.musik1.Audio280491.PlaylistManager";
    /**
     * Name of the manager's save file in the app's private files directory, found through
     * getFileStreamPath; one test writes this file before launching to set up a stale or damaged
     * save.
     */
    private static final String SAVED = "Audio280491_playlist.json";

    /** The titles in the list's rows. */
    static List<String> rows(Activity activity) {
        // getChildCount counts only the rows that are laid out, so the screens' short lists are
        // expected to fit on screen.
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The screen's options menu, which its toolbar holds. */
    static Menu menu(Activity activity) {
        // The menu is taken from the toolbar, which holds the screen's options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void click(Device device, Activity activity, int id) {
        // Settling after the click lets the toast, the preference write and the service update
        // finish before the caller asserts.
        activity.findViewById(id).performClick();
        device.settle();
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Each row gives the screen class, its expected titles in order, and whether its menu
            // offers refresh; the {0} name labels each run with the class.
            return Arrays.asList(new Object[][] {
                    {Audio280491.class, Arrays.asList("Morning", "Fennelio Live"), true},
                    {Audio280952.class, Arrays.asList("Evening", "Fennelio Live", "Night"), false},
                    {Audio281153.class, Arrays.asList("Noon", "Fennelio Live", "Dusk"), false}});
        }

        private final Class<? extends Activity> screen;
        private final List<String> titles;
        private final boolean expandable;

        public EachScreen(Class<? extends Activity> screen, List<String> titles, boolean expandable) {
            this.screen = screen;
            this.titles = titles;
            this.expandable = expandable;
        }

        @Test
        public void showsItsTracksAndRefreshOnlyWhenExpandable() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            // The rows can appear after launch, so the test waits for their count to match before
            // it compares them.
            device.await(() -> rows(activity).size() == titles.size());
            assertEquals(titles, rows(activity));
            // Only the expandable screen, Audio280491, has a refresh item in its menu.
            assertEquals(expandable, menu(activity).findItem(R.id.refresh) != null);
        }

        @Test
        public void shuffleAndRepeatAreSavedAppliedAndShown() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            AudioService service = device.service(AudioService.class);
            // The modes are read back from this preferences file under the keys PLAYLIST_MODE and
            // REPEAT_MODE.
            SharedPreferences prefs = activity.getSharedPreferences("com.fennelio.musik1.AudioActivity", Context.MODE_PRIVATE);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);

            // One tap on the shuffle indicator turns shuffle on, and the toast, the saved
            // preference and the service's mode must all agree.
            click(device, activity, R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());

            // Starting from a fresh device, three taps on the repeat indicator go ONE_TRACK,
            // ALL_TRACKS, then back to OFF; each step expects its toast, the preference, and the
            // enum name in the service.
            String[][] cycle = {{"ONE_TRACK", "Repeating current song"}, {"ALL_TRACKS", "Repeating all songs"},
                    {"OFF", "Repeat is off"}};
            for (String[] step : cycle) {
                click(device, activity, R.id.indicator_repeat);
                assertEquals(step[1], ShadowToast.getTextOfLatestToast());
                assertEquals(step[0], prefs.getString("REPEAT_MODE", null));
                assertEquals(step[0], service.getRepeatMode().name());
                // The indicator uses the repeat-one icon only in ONE_TRACK and the plain repeat
                // icon in the other two modes.
                assertEquals(step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                        shadowOf(repeat.getDrawable()).getCreatedFromResId());
            }

            // Picking menu items sets the same preferences, service modes and indicator icon as
            // tapping the indicators.
            device.pick(activity, R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            device.pick(activity, R.id.repeat_mode_single);
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        @Test
        public void nextAndPreviousMoveTheCursorOfAStoppedPlayer() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            AudioService service = device.service(AudioService.class);
            // The player is stopped first, so next and previous only move the cursor and start no
            // playback.
            device.pick(activity, R.id.stop);
            assertTrue(service.isStopped());
            Playlist list = service.getPlaylist();
            int last = titles.size() - 1;

            // With repeat off, previous at index 0 does not wrap: two presses leave the cursor at
            // 0.
            click(device, activity, R.id.prev);
            click(device, activity, R.id.prev);
            assertEquals(0, list.getCurrentIndex());
            // There are last = size - 1 steps to the end; for three titles, two clicks reach index
            // 2.
            for (int i = 0; i < last; i++) {
                click(device, activity, R.id.next);
            }
            assertEquals(last, list.getCurrentIndex());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            // Only the current row shows its indicator.
            assertEquals(View.VISIBLE, rows.getChildAt(last).findViewById(R.id.row_indicator).getVisibility());
            assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.row_indicator).getVisibility());
            // A manual next from the last track wraps to 0 even with repeat off.
            click(device, activity, R.id.next);
            assertEquals(0, list.getCurrentIndex());

            // With ALL_TRACKS, previous from index 0 wraps to the last index.
            device.pick(activity, R.id.repeat_mode_all);
            click(device, activity, R.id.prev);
            assertEquals(last, list.getCurrentIndex());
            // A manual next from the last track still moves to 0 under ONE_TRACK; repeat-one does
            // not hold a manual skip.
            device.pick(activity, R.id.repeat_mode_single);
            click(device, activity, R.id.next);
            assertEquals(0, list.getCurrentIndex());

            // Turning shuffle on keeps the cursor on the current index, 0.
            click(device, activity, R.id.indicator_shuffle);
            assertEquals(0, list.getCurrentIndex());
            Set<Integer> visited = new HashSet<Integer>();
            // The loop makes size clicks in all, three for three titles. Every index must be
            // visited, the cursor must end back on 0, and the player must still be stopped.
            for (int i = 0; i <= last; i++) {
                click(device, activity, R.id.next);
                visited.add(list.getCurrentIndex());
            }
            assertEquals(titles.size(), visited.size());
            assertEquals(0, list.getCurrentIndex());
            assertTrue(service.isStopped());
        }
    }

    /**
     * Tests tied to Audio280491's manager and the Playlist rules, run without parameters.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Audio280491AndRules {
        /** Records the playlist manager's broadcasts as "ACTION STATUS". */
        private static List<String> record(Device device, String manager) {
            // Each broadcast becomes the action suffix plus its STATUS extra, for example
            // ".broadcast.PLAYLIST_NOT_LOADED" with NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND"; a missing extra joins as "null".
            List<String> seen = new ArrayList<String>();
            String broadcast = manager + ".broadcast.";
            device.hear(intent -> seen.add(intent.getAction().substring(broadcast.length()) + " "
                            + intent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS")),
                    broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
                    broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
            return seen;
        }

        private static void close(Device device, ActivityController<?> controller) {
            // The full lifecycle down to destroy runs before the next launch, so the next instance
            // starts anew and reads the saved file.
            controller.pause().stop().destroy();
            device.settle();
        }

        /** Three tracks from Audio280952's arrays. */
        private static Playlist tracks(Device device) {
            // The key is set on the builder's field before the resource arrays are added.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app);
            builder.key = "Audio280491/playlist_765923_633959_280491";
            return builder.withResources(device.app, R.array.Audio280952_track_files, R.array.Audio280952_track_titles,
                    R.array.Audio280952_track_descriptions, R.array.Audio280952_track_types).build();
        }

        @Test
        public void listIsExpandedAndSavedThenLoadedWithinADay() {
            Device device = new Device();
            // The recorder is attached before launch, so it catches the first load attempt.
            List<String> seen = record(device, MANAGER);
            ActivityController<Audio280491> first = device.launch(Audio280491.class);
            // With no save file, the load reports NOT_FOUND and the manager then expands and
            // saves; readStatus afterwards gives SAVED.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
            assertEquals(PlaylistStatus.SAVED, Audio280491_PlaylistManager.readStatus(first.get()));
            assertEquals(Arrays.asList("Morning", "Fennelio Live"), rows(first.get()));
            close(device, first);

            seen.clear();
            // The second launch finds a file saved within the day and loads it, then saves again
            // without expanding.
            Activity again = device.launch(Audio280491.class).get();
            assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), seen);
            assertEquals(Arrays.asList("Morning", "Fennelio Live"), rows(again));
        }

        @Test
        public void refreshExpandsAgainWhileItsItemSpins() {
            Device device = new Device();
            Activity activity = device.launch(Audio280491.class).get();
            // The recorder is attached after launch, so only the refresh's broadcasts are
            // recorded.
            List<String> seen = record(device, MANAGER);
            MenuItem refresh = menu(activity).findItem(R.id.refresh);
            assertNull(refresh.getActionView());

            // The refresh item shows a ProgressBar as its action view while the expand runs, and
            // loses it once work has settled.
            activity.onOptionsItemSelected(refresh);
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            device.settle();
            assertNull(refresh.getActionView());
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
            assertEquals(Arrays.asList("Morning", "Fennelio Live"), rows(activity));
        }

        @Test
        public void staleOrDamagedSavedListIsExpandedAgain() throws Exception {
            Device device = new Device();
            File file = device.app.getFileStreamPath(SAVED);
            // Saves a three-track list, then sets savedAt back two days (2 × 86400000 ms = 48
            // hours), so the file is older than a day and loads as STALE.
            new Playlist.Loader(tracks(device)).save(device.app, SAVED);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            List<String> seen = record(device, MANAGER);
            ActivityController<Audio280491> stale = device.launch(Audio280491.class);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
            assertEquals(Arrays.asList("Morning", "Fennelio Live"), rows(stale.get()));
            close(device, stale);

            // The file now holds the two-track list saved after the stale relaunch. Cutting it to
            // half its bytes breaks the JSON, so loading gives ERROR_LOADING; the expand and save
            // then rewrite it, and a fresh Loader reads two items back.
            byte[] good = Files.readAllBytes(file.toPath());
            Files.write(file.toPath(), Arrays.copyOf(good, good.length / 2));
            seen.clear();
            Activity damaged = device.launch(Audio280491.class).get();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), seen);
            assertEquals(Arrays.asList("Morning", "Fennelio Live"), rows(damaged));
            Playlist.Loader loader = new Playlist.Loader();
            loader.load(device.app, SAVED);
            assertEquals(2, loader.read(device.app).size());
        }

        /** Audio281153's manager: a damaged save file is an error loading, and a cancelled expand is reported once. */
        @Test
        public void audio281153ManagerReportsDamageAndCancelAsSuch() throws Exception {
            Device device = new Device();
            String manager = "com.fennelio.musik1.Audio281153.PlaylistManager";
            List<String> seen = record(device, manager);
            // A save file holding only the start of a JSON object cannot be parsed.
            Files.write(device.app.getFileStreamPath("Audio281153_playlist.json").toPath(), "{\"savedAt\":".getBytes(StandardCharsets.UTF_8));
            // LOAD is started as a service intent, with the file name passed in the FILENAME
            // extra.
            device.app.startService(new Intent(manager + ".action.LOAD", null, device.app, Audio281153_PlaylistManager.class)
                    .putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", "Audio281153_playlist.json"));
            device.settle();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), seen);
            assertEquals(PlaylistStatus.ERROR_LOADING, Audio281153_PlaylistManager.getStatus(device.app));

            seen.clear();
            // The manager is given a current list, so the expand has tracks to work on.
            Audio281153_PlaylistManager.setCurrentPlaylist(tracks(device));
            // CANCEL goes straight to onStartCommand on the service instance before EXPAND is
            // started. Only one ERROR CANCELLED_EXPANDING broadcast is expected, with no expanded
            // or saved broadcast.
            device.service(Audio281153_PlaylistManager.class).onStartCommand(
                    new Intent(manager + ".action.CANCEL", null, device.app, Audio281153_PlaylistManager.class), 0, 1);
            device.app.startService(new Intent(manager + ".action.EXPAND", null, device.app, Audio281153_PlaylistManager.class));
            device.settle();
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), seen);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio281153_PlaylistManager.getStatus(device.app));
        }

        @Test
        public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
            Device device = new Device();
            Playlist list = tracks(device);
            // On a fresh list with the default repeat mode, a manual advance and then a previous
            // both return true and leave the cursor at 0.
            assertTrue(list.advance(ExpandTrigger.MANUAL));
            assertEquals(0, list.getCurrentIndex());
            assertTrue(list.previous());
            assertEquals(0, list.getCurrentIndex());
            // At the last index, an automatic advance returns false and stays on 2, while a manual
            // advance wraps to 0.
            list.setCurrentIndex(2);
            assertFalse(list.advance(ExpandTrigger.AUTOMATIC));
            assertEquals(2, list.getCurrentIndex());
            assertTrue(list.advance(ExpandTrigger.MANUAL));
            assertEquals(0, list.getCurrentIndex());

            // Under ONE_TRACK, an automatic advance replays index 2, a manual one still moves to
            // 0, and previous at 0 stays at 0.
            list.repeatMode = RepeatMode.ONE_TRACK;
            list.setCurrentIndex(2);
            assertTrue(list.advance(ExpandTrigger.AUTOMATIC));
            assertEquals(2, list.getCurrentIndex());
            assertTrue(list.advance(ExpandTrigger.MANUAL));
            assertEquals(0, list.getCurrentIndex());
            assertTrue(list.previous());
            assertEquals(0, list.getCurrentIndex());

            // Under ALL_TRACKS, an automatic advance wraps from 2 to 0 and previous wraps from 0
            // to 2.
            list.repeatMode = RepeatMode.ALL_TRACKS;
            list.setCurrentIndex(2);
            assertTrue(list.advance(ExpandTrigger.AUTOMATIC));
            assertEquals(0, list.getCurrentIndex());
            assertTrue(list.previous());
            assertEquals(2, list.getCurrentIndex());

            // On a list built with no tracks, both moves return false.
            Playlist empty = new Playlist.PlaylistBuilder(device.app).build();
            assertFalse(empty.advance(ExpandTrigger.MANUAL));
            assertFalse(empty.previous());
        }

        @Test
        public void shuffleKeepsTheCurrentItemFirst() {
            Playlist list = tracks(new Device());
            // Ten rounds run the random shuffle several times with the cursor on index 1 each
            // time.
            list.shuffleMode = ShuffleMode.SHUFFLE;
            for (int round = 0; round < 10; round++) {
                list.setCurrentIndex(1);
                // After a shuffle the cursor still reports 1. Automatic advances until false visit
                // all three indices. With three tracks, two advances reach the end; the first two
                // previous calls walk back to index 1 and the third stays there.
                list.shuffle();
                assertEquals(1, list.getCurrentIndex());
                Set<Integer> visited = new HashSet<Integer>(Arrays.asList(1));
                while (list.advance(ExpandTrigger.AUTOMATIC)) {
                    visited.add(list.getCurrentIndex());
                }
                assertEquals(3, visited.size());
                list.previous();
                list.previous();
                list.previous();
                assertEquals(1, list.getCurrentIndex());
            }
        }

        @Test
        public void saveAndLoadGiveBackTheSameList() throws Exception {
            Device device = new Device();
            Playlist list = tracks(device);
            // The list is saved with non-default modes, a shuffled order, cursor 2 and position
            // 1234, so every one of these must survive the round trip.
            list.repeatMode = RepeatMode.ALL_TRACKS;
            list.shuffleMode = ShuffleMode.SHUFFLE;
            list.setCurrentIndex(2);
            list.shuffle();
            list.position = 1234;
            new Playlist.Loader(list).save(device.app, "list.json");

            Playlist.Loader loader = new Playlist.Loader();
            loader.load(device.app, "list.json");
            Playlist back = loader.read(device.app);
            // The check uses matches and then compares field by field; each item's description is
            // compared on its own as well as the items themselves.
            assertTrue(back.matches(list));
            assertEquals(RepeatMode.ALL_TRACKS, back.repeatMode);
            assertEquals(ShuffleMode.SHUFFLE, back.shuffleMode);
            assertEquals(1234, back.position);
            assertEquals(list.folder, back.folder);
            assertArrayEquals(list.titles, back.titles);
            for (int i = 0; i < list.size(); i++) {
                assertEquals(list.getItem(i), back.getItem(i));
                assertEquals(list.getItem(i).description, back.getItem(i).description);
            }
        }
    }
}

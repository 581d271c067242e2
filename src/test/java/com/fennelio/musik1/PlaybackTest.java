/*
 * These are Robolectric tests of playback as the screens drive it, grouped by the Enclosed runner.
 * Screens runs each job once for each of the three activities, and Rules checks the behaviour
 * those jobs rest on. The Screen helper launches an activity on a Device, takes the shared
 * AudioService, waits until the list has rows and records every state or error broadcast in
 * events. Each action helper settles after acting, so the assertions see the finished UI. Track
 * lengths come from Device decoding the served MP3 files, so advancing the clock five seconds runs
 * past the end of a track.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Playback through the screens: AudioService, the list adapter, the player controls and TimeFormat.
 */
@RunWith(Enclosed.class)
public class PlaybackTest {

    /** The three screens; each has its own playback code. */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio280491.class, Audio280952.class, Audio281153.class);

    /** A started screen with its list shown, and what the service broadcasts. */
    static class Screen {
        final Device device;
        final Activity activity;
        final AudioService service;
        final RecyclerView list;
        final List<String> events = new ArrayList<>();

        Screen(Device device, Class<? extends Activity> type) {
            this.device = device;
            activity = device.launch(type).get();
            // The screens bind this same instance, so the service's getters reflect what the
            // screen asked for.
            service = device.service(AudioService.class);
            list = activity.findViewById(R.id.recycler);
            // Rows appear only after the service connects, so the test waits for at least one
            // child.
            device.await(() -> list.getChildCount() > 0);
            // The listener is registered only after the list shows, so events holds just what the
            // test's own actions cause.
            device.hear(intent -> {
                String state = intent.getStringExtra("com.fennelio.musik1.extra.STATE");
                // A broadcast without a state is an error broadcast, recorded as, for example,
                // "ERROR Cannot play Fennelio Live".
                events.add(state != null ? state : "ERROR " + intent.getStringExtra("com.fennelio.musik1.extra.ERROR_MESSAGE"));
            }, "com.fennelio.musik1.broadcast.STATE_CHANGED", "com.fennelio.musik1.broadcast.ERROR");
        }

        /** Clicks a view of the screen and lets the app settle. */
        void click(int id) {
            activity.findViewById(id).performClick();
            device.settle();
        }

        /** Taps a row of the list. */
        void tap(int row) {
            list.getChildAt(row).performClick();
            device.settle();
        }

        /** Picks an item of the options menu. */
        void menu(int id) {
            device.pick(activity, id);
        }

        /** Lets the clock run, as while a track plays. */
        void play(int seconds) {
            // Advancing the main looper clock runs the scheduled work, such as progress updates
            // and the media player's completion event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            device.settle();
        }

        String text(int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        int visibility(int id) {
            return activity.findViewById(id).getVisibility();
        }

        String rowTitle(int row) {
            return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
        }

        boolean marked(int row) {
            return list.getChildAt(row).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE;
        }

        /** The title, the Play button's visibility and whether the seek bar is enabled. */
        String controls() {
            // For example, a visible Play button and an enabled seek bar give "<title>|0|true",
            // since View.VISIBLE is 0 and View.GONE is 8.
            return text(R.id.track_title) + "|" + visibility(R.id.play) + "|" + activity.findViewById(R.id.seekbar).isEnabled();
        }

        String playing() {
            return service.getCurrentItem().title;
        }
    }

    /** Each job through each screen's own code. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {
        /**
         * The name "{0}" puts the activity class in each test's name.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            List<Object[]> screens = new ArrayList<>();
            for (Class<? extends Activity> screen : SCREENS) {
                screens.add(new Object[]{screen});
            }
            return screens;
        }

        private final Class<? extends Activity> type;
        private Screen s;

        public Screens(Class<? extends Activity> type) {
            this.type = type;
        }

        @Before
        public void setUp() {
            // Each test gets a new Device, and so a new set of service instances.
            s = new Screen(new Device(), type);
        }

        @Test
        public void tapPlaysRow() {
            s.tap(0);
            assertEquals(Arrays.asList("Preparing", "Playing"), s.events);
            assertEquals(View.GONE, s.visibility(R.id.play));
            assertEquals(View.VISIBLE, s.visibility(R.id.pause));
            assertEquals(s.rowTitle(0), s.text(R.id.track_title));
            SeekBar bar = s.activity.findViewById(R.id.seekbar);
            assertTrue(bar.isEnabled());
            assertEquals(s.service.getDuration(), bar.getMax());
            assertEquals("0:00", s.text(R.id.time_current));
            // format truncates to whole seconds, so any length from 4000 to 4999 ms shows as
            // "0:04".
            assertEquals("0:04", s.text(R.id.time_total));
            assertTrue(s.marked(0));
            assertFalse(s.marked(1));
        }

        @Test
        public void pauseAndPlayResume() {
            s.tap(0);
            AudioItem item = s.service.getCurrentItem();
            s.events.clear();
            s.click(R.id.pause);
            assertEquals(View.VISIBLE, s.visibility(R.id.play));
            // The time blinks while paused (Audio280491 blinks it the other way round: while playing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(type == Audio280491.class ? View.VISIBLE : View.INVISIBLE, s.visibility(R.id.time_current));
            s.click(R.id.play);
            assertEquals(Arrays.asList("Paused", "Playing"), s.events);
            // assertSame shows that resuming keeps the same item object rather than loading the
            // track again.
            assertSame(item, s.service.getCurrentItem());
            assertEquals(View.VISIBLE, s.visibility(R.id.pause));
        }

        @Test
        public void nextAndPreviousMoveService() {
            s.tap(0);
            s.click(R.id.next);
            assertEquals(s.rowTitle(1), s.playing());
            s.click(R.id.prev);
            assertEquals(s.rowTitle(0), s.playing());
            assertTrue(s.service.isPlaying());
        }

        @Test
        public void dragSeeks() {
            s.tap(0);
            SeekBar bar = s.activity.findViewById(R.id.seekbar);
            // Passing fromUser as true acts as a drag; 2500 ms shows as "0:02" because 2500 / 1000
            // = 2.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
            s.device.settle();
            assertEquals(2500, s.service.getCurrentPosition());
            assertEquals("0:02", s.text(R.id.time_current));
        }

        @Test
        public void stopResets() {
            s.tap(0);
            s.play(2);
            assertEquals("0:02", s.text(R.id.time_current));
            s.menu(R.id.stop);
            assertTrue(s.service.isStopped());
            assertEquals(0, ((SeekBar) s.activity.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:00", s.text(R.id.time_current));
            assertEquals(View.VISIBLE, s.visibility(R.id.play));
        }

        @Test
        public void trackEndMovesOn() {
            s.tap(0);
            // Five seconds is longer than the four-second first track, so completion moves the
            // service to row 1.
            s.play(5);
            assertEquals(s.rowTitle(1), s.playing());
            assertEquals(s.rowTitle(1), s.text(R.id.track_title));
            assertTrue(s.marked(1));
        }

        @Test
        public void unplayableSourceShowsError() {
            // The exception is tied to the live URL before the tap, so preparing that source
            // fails. The service then reports Stopped followed by the error.
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/"), new IOException("Connection refused"));
            s.tap(1);
            assertEquals(Arrays.asList("Stopped", "ERROR Cannot play Fennelio Live"), s.events);
            assertEquals("Cannot play Fennelio Live", s.text(R.id.track_title));
            assertTrue(s.service.isStopped());
        }

        @Test
        public void gotoCurrentTrackToasts() {
            // Nothing has played yet, so the menu item can only show the toast.
            s.menu(R.id.goto_current_track);
            assertEquals(s.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }

        /** While the service plays another screen's list, this screen's controls do not follow it, and its Next moves only its own cursor. */
        @Test
        public void ignoresAnotherList() {
            // (index + 1) % 3 picks the next screen and wraps from the last to the first; both
            // screens share one Device and so one AudioService.
            Screen other = new Screen(s.device, SCREENS.get((SCREENS.indexOf(type) + 1) % 3));
            String controls = s.controls();
            other.tap(0);
            // This Next moves only s's own cursor, so the service keeps playing the other screen's
            // row 0.
            s.click(R.id.next);
            assertEquals(other.rowTitle(0), other.playing());
            other.click(R.id.next);
            assertEquals(other.rowTitle(1), other.playing());
            assertEquals(controls, s.controls());
        }
    }

    /** The rules the jobs rest on. */
    @RunWith(RobolectricTestRunner.class)
    public static class Rules {
        @Test
        public void timeFormat() {
            assertEquals("0:00", TimeFormat.format(-1));
            // 65999 ms is 65 whole seconds, which gives 1 minute and 5 seconds.
            assertEquals("1:05", TimeFormat.format(65999));
            // 3599 seconds is still under an hour, so the short form is used.
            assertEquals("59:59", TimeFormat.format(3599000));
            // 3723 seconds gives 1 hour, 3723 / 60 % 60 = 2 minutes and 3723 % 60 = 3 seconds.
            assertEquals("1:02:03", TimeFormat.format(3723000));
        }

        /** Pause does nothing while stopped, next only moves the cursor, and play then plays from there. */
        @Test
        public void serviceStateAfterEachAction() {
            Screen s = new Screen(new Device(), Audio280952.class);
            s.click(R.id.pause);
            s.click(R.id.next);
            s.click(R.id.next);
            assertTrue(s.service.isStopped());
            assertEquals(1, s.service.getPlaylist().getCurrentIndex());
            // Three clicks give only two Stopped broadcasts.
            assertEquals(Arrays.asList("Stopped", "Stopped"), s.events);
            // Play starts from the cursor's row 1, not from row 0.
            s.click(R.id.play);
            assertEquals(s.rowTitle(1), s.playing());
            s.click(R.id.pause);
            // Prev while paused moves back to row 0 and prepares it, adding Preparing and Playing.
            s.click(R.id.prev);
            assertEquals(Arrays.asList("Stopped", "Stopped", "Preparing", "Playing", "Paused", "Preparing", "Playing"), s.events);
            assertEquals(s.rowTitle(0), s.playing());
        }

        /** A screen stopped before its service connects lets the binding go, and binds again when it starts again. */
        @Test
        public void screenStoppedBeforeConnectingUnbinds() {
            Device device = new Device();
            for (Class<? extends Activity> type : SCREENS) {
                // The screen is started but the looper is not idled, so the connection has not
                // arrived when stop runs.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
                controller.stop();
                assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
                controller.restart();
                // settle delivers the connection, which is counted as exactly one binding.
                device.settle();
                assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
                controller.stop();
                assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
            }
        }

        /** At the end of the last track: off stops, one track plays it again, all tracks starts the list again. */
        @Test
        public void repeatModes() {
            Screen s = new Screen(new Device(), Audio280952.class);
            // Row 2 is the last row; with repeat off, its end stops the service.
            s.tap(2);
            s.play(5);
            assertTrue(s.service.isStopped());
            assertEquals(View.VISIBLE, s.visibility(R.id.play));
            // The first click sets one-track repeat, so row 2 plays again after it ends.
            s.click(R.id.indicator_repeat);
            s.tap(2);
            s.play(5);
            assertEquals(s.rowTitle(2), s.playing());
            // The second click sets all-tracks repeat, so the end of row 2 wraps to row 0.
            s.click(R.id.indicator_repeat);
            s.play(5);
            assertEquals(s.rowTitle(0), s.playing());
            assertTrue(s.service.isPlaying());
        }
    }
}

/*
 * Robolectric tests that start each of the three screens and check the shell they share, plus the
 * application's start-up and the aspect-ratio image view. Screens runs each of its tests once per
 * row of screens(), turning the row's class name into an Activity class, while App holds the
 * checks that need no screen. Each test makes its own Device and launches through it, then calls
 * settle or await before reading anything the screen does later. Intents the screens start are
 * read back from the application's shadow, one per read.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * The screen shell and the app's start-up: the application, each screen's toolbar, colours, options menu, Up and
 * sharing, and the aspect-ratio image view.
 */
@RunWith(Enclosed.class)
public class ShellTest {

    /** The jobs that every screen does with its own code. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {
        /**
         * The name pattern "{0}" labels each run with the first column, the screen's simple class
         * name.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            // Each row is the class's simple name in this package, the expected toolbar title, and
            // the title that sharing reports once row 0 of that screen plays.
            return Arrays.asList(new Object[][]{
                    {"Audio280491", "Playlist 1", "Morning"},
                    {"Audio280952", "Playlist 2", "Evening"},
                    {"Audio281153", "Playlist 3", "Noon"}});
        }

        /**
         * Class.forName throws ClassNotFoundException for a name with no class in the package, and
         * asSubclass throws ClassCastException for a class that is not an Activity; either fails
         * the run before any test.
         */
        private final Class<? extends Activity> screen;
        private final String title;
        private final String firstTrack;
        /** Only Audio280491 has an expandable list, and it is the parent of the other two */
        private final boolean home;

        public Screens(String name, String title, String firstTrack) throws ClassNotFoundException {
            screen = Class.forName("com.fennelio.musik1." + name).asSubclass(Activity.class);
            this.title = title;
            this.firstTrack = firstTrack;
            // Compared by identity with Audio280491.class, so exactly one row counts as home; it
            // decides whether the refresh item and the Up arrow are expected.
            home = screen == Audio280491.class;
        }

        /**
         * Besides the title and colours, checks that picking a shuffle and a repeat mode leaves
         * those modes checked once the options menu has been rebuilt.
         */
        @Test
        public void opensWithTitleColoursAndMenu() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(title, toolbar.getTitle().toString());

            // Opaque white tints the four playback buttons; the indicators get white at alpha 0xB3
            // (179 of 255, about 70%). SRC_IN keeps each icon's shape and replaces only its
            // colour.
            PorterDuffColorFilter active = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            PorterDuffColorFilter inactive = new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN);
            for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
                assertEquals(active, ((ImageView) activity.findViewById(id)).getColorFilter());
            }
            // The indicators start dimmed, which matches the menu below showing shuffle and repeat
            // off.
            assertEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(inactive, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
            for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
                assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(id)).getCurrentTextColor());
            }
            // The control bar's background must be a ColorDrawable, or the cast fails the test.
            assertEquals(activity.getColor(R.color.primary),
                    ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());

            Menu menu = toolbar.getMenu();
            for (int id : new int[]{R.id.share, R.id.stop, R.id.goto_current_track}) {
                assertNotNull(menu.findItem(id));
            }
            // Comparing two booleans covers both cases: refresh must be present on the home screen
            // and absent on the other two.
            assertEquals(home, menu.findItem(R.id.refresh) != null);
            assertTrue("shuffle off", menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue("repeat off", menu.findItem(R.id.repeat_mode_off).isChecked());
            // performIdentifierAction with flags 0 runs the item's handler as a tap on it would.
            menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
            menu.performIdentifierAction(R.id.repeat_mode_single, 0);
            // The menu is rebuilt and read from the toolbar again, so the checks below see the
            // state the screen rebuilds it from, not just the flag of the item that was tapped.
            activity.invalidateOptionsMenu();
            device.settle();
            menu = toolbar.getMenu();
            assertTrue("shuffle on", menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue("repeat one track", menu.findItem(R.id.repeat_mode_single).isChecked());
        }

        @Test
        public void upLeadsToTheParent() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            // DISPLAY_HOME_AS_UP is tested by masking the display options; it must be set exactly
            // when the screen is not home.
            assertEquals(!home, (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            View up = null;
            // The Up arrow is the toolbar's ImageButton child; the loop keeps the last one found
            // and leaves up null when there is none.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    up = toolbar.getChildAt(i);
                }
            }
            if (home) {
                assertNull(up);
                return;
            }
            // Only non-home screens reach this point, where a null up fails the test with a
            // NullPointerException.
            up.performClick();
            device.settle();
            Intent intent = shadowOf(device.app).getNextStartedActivity();
            assertEquals(Audio280491.class.getName(), intent.getComponent().getClassName());
            // assertEquals on the whole flag set demands exactly CLEAR_TOP and SINGLE_TOP and no
            // other flag, so the parent is brought forward in place of a second copy.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
            assertTrue(activity.isFinishing());
        }

        @Test
        public void sharesWhatIsPlaying() {
            Device device = new Device();
            // The activity is built with Robolectric directly here, while the Device made above
            // still supplies settle, await, the service and the application.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // Before anything has played, the share text is a generic line.
            assertEquals("Listening to musik1", share(device, menu));

            RecyclerView list = activity.findViewById(R.id.recycler);
            // At least two rows are needed, since rows 0 and 1 are both clicked.
            device.await(() -> list.getChildCount() > 1);
            AudioService service = device.service(AudioService.class);
            list.getChildAt(0).performClick();
            device.await(service::isPrepared);
            assertEquals("Listening to " + firstTrack, share(device, menu));

            list.getChildAt(1).performClick();
            // The URI is checked as well because the service is still prepared from the first
            // track, so isPrepared alone would pass at once.
            device.await(() -> service.isPrepared() && service.getCurrentItem().uri.equals("http://localhost:8000/"));
            // For the stream, the share text adds the stream's URL after its title.
            assertEquals("Listening to Fennelio Live http://localhost:8000/", share(device, menu));
        }

        /**
         * Long-pressing row 1 and choosing Share from its dialog shares that row, although nothing
         * has been played.
         */
        @Test
        public void sharesTheChosenTrack() {
            Device device = new Device();
            Activity activity = device.launch(screen).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            device.await(() -> list.getChildCount() > 1);
            list.getChildAt(1).performLongClick();
            device.settle();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Share is expected as the last item, so its index is the count minus one; with 4
            // items it is 3.
            int share = items.getCount() - 1;
            assertEquals("Share", items.getAdapter().getItem(share).toString());
            // performItemClick accepts a null view and passes the position and id on to the list's
            // click listener.
            items.performItemClick(null, share, items.getAdapter().getItemId(share));
            device.settle();
            String text = shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            assertEquals("Listening to Fennelio Live http://localhost:8000/", text);
        }

        /**
         * Each call consumes one started intent from the shadow, so every share here must start
         * exactly one activity, or a later call reads a stale intent.
         */
        private static String share(Device device, Menu menu) {
            menu.performIdentifierAction(R.id.share, 0);
            device.settle();
            Intent intent = shadowOf(device.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            return intent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }

    /** The jobs outside the screens. */
    @RunWith(RobolectricTestRunner.class)
    public static class App {
        /**
         * The application that Device creates must be the app's own class, and its static context
         * accessor must return that same instance.
         */
        @Test
        public void starts() {
            Device device = new Device();
            assertTrue(device.app instanceof AndromoApplication);
            assertSame(device.app, AndromoApplication.getAppContext());
        }

        @Test
        public void aspectRatioImageViewSizesFromItsDrawable() {
            // Pins the index of each attribute in the styleable array, so any change to the
            // attribute set or its order shows up here.
            assertEquals(0, R.styleable.AspectRatioImageView_aspectAdjust);
            assertEquals(1, R.styleable.AspectRatioImageView_aspectHeightRatio);
            assertEquals(2, R.styleable.AspectRatioImageView_aspectParent);
            assertEquals(3, R.styleable.AspectRatioImageView_aspectWidthRatio);

            // Only aspectAdjust is set, to heightFromWidth; the ratio and parent attributes keep
            // their defaults.
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.aspectAdjust, "heightFromWidth").build());
            ShapeDrawable image = new ShapeDrawable();
            image.setIntrinsicWidth(200);
            image.setIntrinsicHeight(100);
            view.setImageDrawable(image);
            // The width is fixed at 300 and the height may be at most 1000, so the height follows
            // the drawable: 300 × 100 / 200 = 150, well under the cap.
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
            assertEquals(300, view.getMeasuredWidth());
            assertEquals(150, view.getMeasuredHeight());
        }
    }
}

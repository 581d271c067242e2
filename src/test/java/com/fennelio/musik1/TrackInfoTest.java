/*
 * Robolectric tests for the track info dialog reached from a row's long-press menu. The static
 * helpers drive it: pickTrackInfo opens it, awaitInfo waits for the progress dialog to be replaced
 * and returns the new one, and text reads one field or null when hidden. EachScreen runs on each
 * screen, with port 8000 served either by a ShoutcastServer or by a local status page, and
 * tearDown stops both. Other reads a remote file's tags and parses status lines with
 * TrackInfo.parse directly. Both classes install ManagedDialogs, so the screens' managed dialogs
 * run Activity's own code.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import shoutcast.ShoutcastServer;

/** Track info, the SHOUTcast status of a stream and the tags of a file. */
@RunWith(Enclosed.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform line separator, so they match only if
     * the dialog joins its lines the same way.
     */
    static final String NL = System.getProperty("line.separator");

    /** Long-presses the row and picks "Track info" in its context menu; the progress dialog is then the latest. */
    static void pickTrackInfo(Device device, Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row indexes count from 0, so the list needs more than row children.
        device.await(() -> list.getChildCount() > row);
        list.getChildAt(row).performLongClick();
        // No settle comes after the long press, so its AlertDialog must already be the latest
        // dialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        // Track info must be the first item of that dialog.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
    }

    /** Waits for the info dialog to replace the progress dialog, and returns it. */
    static Dialog awaitInfo(Device device) {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must still be showing, so this has to be called right after
        // pickTrackInfo, before the fetch finishes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Any new dialog counts, since the check is identity, not type.
        device.await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view of the dialog, null when it is hidden. */
    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Anything not VISIBLE, whether GONE or INVISIBLE, gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The jobs of every screen, on each of the three: row 0 is an asset, row 1 the stream. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    @Config(shadows = EachScreen.ManagedDialogs.class)
    public static class EachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            // Columns are the screen, row 0's title and description, row 1's description, then the
            // two remember flags; only Audio280952 remembers a failed fetch.
            return Arrays.asList(new Object[][] {
                    {Audio280491.class, "Morning", "A quiet track for the morning.", "The live radio of Fennelio.", true, false},
                    {Audio280952.class, "Evening", "A calm track for the evening.", "The live stream of Fennelio.", true, true},
                    {Audio281153.class, "Noon", "A bright track for noon.", "The live stream of Fennelio.", true, false}});
        }

        /**
         * Android's managed dialogs. Robolectric's ShadowActivity keeps its own: removeDialog leaves the dialog on
         * screen, showDialog prepares a dialog only once, and none survives a recreation.
         */
        @Implements(Activity.class)
        public static class ManagedDialogs extends ShadowActivity {
            @ForType(Activity.class)
            interface Real {
                @Direct
                boolean showDialog(int id, Bundle args);

                @Direct
                void removeDialog(int id);

                @Direct
                void dismissDialog(int id);
            }

            @Implementation
            protected boolean showDialog(int id, Bundle args) {
                // realActivity is the activity this shadow stands for, inherited from
                // ShadowActivity.
                return reflector(Real.class, realActivity).showDialog(id, args);
            }

            @Implementation
            protected void removeDialog(int id) {
                reflector(Real.class, realActivity).removeDialog(id);
            }

            @Implementation
            protected void dismissDialog(int id) {
                reflector(Real.class, realActivity).dismissDialog(id);
            }
        }

        final Class<? extends Activity> screen;
        final String assetTitle, assetDescription, streamDescription;
        /** Whether the screen remembers a stream whose status page is not SHOUTcast, or that fails, and does not fetch it again. */
        final boolean remembersBadPage, remembersFailure;
        Device device;
        /**
         * JUnit makes a new instance for each test, so these start null and are set only by tests
         * that serve port 8000.
         */
        ShoutcastServer server;
        HttpServer page;

        public EachScreen(Class<? extends Activity> screen, String assetTitle, String assetDescription,
                          String streamDescription, boolean remembersBadPage, boolean remembersFailure) {
            this.screen = screen;
            this.assetTitle = assetTitle;
            this.assetDescription = assetDescription;
            this.streamDescription = streamDescription;
            this.remembersBadPage = remembersBadPage;
            this.remembersFailure = remembersFailure;
        }

        @Before
        public void setUp() {
            device = new Device();
        }

        @After
        public void tearDown() {
            if (server != null) {
                server.stop();
            }
            if (page != null) {
                // A delay of 0 closes the page at once, freeing port 8000 for the next test.
                page.stop(0);
            }
        }

        /**
         * Serves port 8000 instead of the stand-in: /7.html answers html once the gate opens, or drops the connection
         * within the page when html is null. Returns the count of fetches.
         */
        AtomicInteger statusPage(String html, CountDownLatch gate) throws IOException {
            // The count is raised before waiting on the gate, so a test can see that a request
            // arrived while its answer is still held.
            AtomicInteger fetches = new AtomicInteger();
            // Backlog 0 takes the system default; binding fails with a BindException if port 8000
            // is still taken.
            page = HttpServer.create(new InetSocketAddress(8000), 0);
            page.createContext("/7.html", exchange -> {
                fetches.incrementAndGet();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // A handler may throw only IOException, so the interruption is passed on as
                    // InterruptedIOException.
                    throw new InterruptedIOException();
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                if (html == null) {
                    // A chunked body cut short: the server drops the connection
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().flush();
                    throw new IOException("dropped");
                }
                byte[] body = html.getBytes(StandardCharsets.UTF_8);
                // A known length lets the client read the whole body and stop.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            page.start();
            return fetches;
        }

        @Test
        public void streamShowsItsShoutcastStatus() throws IOException {
            // The server listens on the port the stream row points at, serving the files Device
            // names.
            server = new ShoutcastServer(8000, Device.SERVER_FILES);
            server.start();
            pickTrackInfo(device, device.launch(screen).get(), 1);
            Dialog info = awaitInfo(device);
            // The title holds the stream's name, a blank line and the song, unlike the offline
            // case below, where no song leaves the name alone.
            assertEquals("Fennelio Live" + NL + NL + "dusk", text(info, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                    + "Max listeners: 16" + NL + "Bitrate: 32 kbps", text(info, R.id.shoutcast_text));
            assertEquals(streamDescription, text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        }

        @Test
        public void offlineStreamWithoutSongShowsItsStatus() throws IOException {
            // A latch of 0 leaves the gate open. Read in the field order of statusLine: 0 current,
            // 0 status (offline), 2 peak, 16 max, 3 unique, bitrate 0 and an empty song, which
            // gives "Listeners: 0 (3 unique)" and no song line.
            statusPage("<html><body>0,0,2,16,3,0,</body></html>", new CountDownLatch(0));
            pickTrackInfo(device, device.launch(screen).get(), 1);
            Dialog info = awaitInfo(device);
            assertEquals("Fennelio Live", text(info, R.id.title_text));
            assertEquals("Stream is offline" + NL + "Listeners: 0 (3 unique)" + NL + "Peak listeners: 2" + NL
                    + "Max listeners: 16" + NL + "Bitrate: 0 kbps", text(info, R.id.shoutcast_text));
        }

        @Test
        public void assetShowsItsTags() {
            pickTrackInfo(device, device.launch(screen).get(), 0);
            Dialog info = awaitInfo(device);
            assertEquals(assetTitle, text(info, R.id.title_text));
            assertEquals("Fennelio", text(info, R.id.artist_text));
            assertEquals("Musik One", text(info, R.id.album_text));
            assertEquals("2026", text(info, R.id.year_text));
            assertEquals(assetDescription, text(info, R.id.description_text));
            // An asset shows no stream status.
            assertNull(text(info, R.id.shoutcast_text));
        }

        @Test
        public void streamWithoutShoutcastStatusShowsTheTrackAlone() throws IOException {
            // A page with no status line; every row sets remembersBadPage, so each screen expects
            // one fetch.
            assertEquals(remembersBadPage ? 1 : 2, askTwiceWithoutStatus("<html><body><h1>It works!</h1></body></html>"));
        }

        @Test
        public void streamWhoseStatusFetchFailsShowsTheTrackAlone() throws IOException {
            // A null body drops the connection; only Audio280952 remembers the failure, so it
            // expects 1 fetch and the others 2.
            assertEquals(remembersFailure ? 1 : 2, askTwiceWithoutStatus(null));
        }

        /** Asks for the stream's info twice, each time shown without status; returns how often the page was fetched. */
        int askTwiceWithoutStatus(String html) throws IOException {
            AtomicInteger fetches = statusPage(html, new CountDownLatch(0));
            Activity activity = device.launch(screen).get();
            // Both rounds use the same activity, so the second can reuse what the first
            // remembered.
            for (int i = 0; i < 2; i++) {
                pickTrackInfo(device, activity, 1);
                AlertDialog info = (AlertDialog) awaitInfo(device);
                assertEquals("Fennelio Live", text(info, R.id.title_text));
                assertNull(text(info, R.id.shoutcast_text));
                assertEquals(streamDescription, text(info, R.id.description_text));
                // The dialog must be closed before the next round, because awaitInfo requires the
                // progress dialog to be the latest one showing.
                info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                device.settle();
                assertFalse(info.isShowing());
            }
            return fetches.get();
        }

        @Test
        public void cancellingTheProgressStopsTheFetch() throws IOException {
            // With the gate closed, the server holds the request, and a count of 1 shows the fetch
            // is under way when the progress dialog is cancelled.
            CountDownLatch gate = new CountDownLatch(1);
            AtomicInteger fetches = statusPage("<html><body>0,1,0,16,0,32,dusk</body></html>", gate);
            pickTrackInfo(device, device.launch(screen).get(), 1);
            Dialog progress = ShadowDialog.getLatestDialog();
            device.await(() -> fetches.get() == 1);
            progress.cancel();
            device.settle();
            // The gate opens only after the cancellation has settled, so the page answers a fetch
            // that has already been cancelled.
            gate.countDown();
            // The app's tasks run one after another: this one runs once the fetch is over
            AtomicBoolean over = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> over.set(true));
            device.await(over::get);
            // No info dialog followed the cancelled fetch: the progress dialog is still the
            // latest, and it is closed.
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
        }

        @Test
        public void infoSurvivesRecreation() {
            ActivityController<? extends Activity> controller = device.launch(screen);
            pickTrackInfo(device, controller.get(), 0);
            Dialog info = awaitInfo(device);
            // recreate destroys the activity and builds a new one; the dialog that comes back is a
            // new instance with the same fields.
            controller.recreate();
            device.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertNotSame(info, restored);
            assertTrue(restored.isShowing());
            assertEquals(assetTitle, text(restored, R.id.title_text));
            assertEquals("Fennelio", text(restored, R.id.artist_text));
            assertEquals(assetDescription, text(restored, R.id.description_text));
        }

        @Test
        public void tagsLoadingSurviveRecreationWhileThePlaylistLoads() {
            ActivityController<? extends Activity> controller = device.launch(screen);
            pickTrackInfo(device, controller.get(), 0);
            // The playlist manager is busy, so the recreated screen waits for its playlist
            device.app.getSharedPreferences("com.fennelio.musik1." + screen.getSimpleName() + ".PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            // Waits until a dialog other than a progress dialog is the latest.
            device.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(assetTitle, text(info, R.id.title_text));
            assertEquals("Fennelio", text(info, R.id.artist_text));
        }
    }

    /** Remote files, on the two screens that have one, and the status line. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = EachScreen.ManagedDialogs.class)
    public static class Other {
        @Test
        public void remoteFileShowsTheTagsReadFromItsUrl() {
            Device device = new Device();
            for (Class<? extends Activity> screen : Arrays.asList(Audio280952.class, Audio281153.class)) {
                // Row 2 is the remote file; one Device serves both launches.
                pickTrackInfo(device, device.launch(screen).get(), 2);
                Dialog info = awaitInfo(device);
                assertEquals(screen == Audio280952.class ? "Night" : "Dusk", text(info, R.id.title_text));
                assertEquals("Fennelio", text(info, R.id.artist_text));
                assertEquals("Musik One", text(info, R.id.album_text));
                assertEquals("2026", text(info, R.id.year_text));
            }
        }

        @Test
        public void statusLine() {
            // Six comma-separated integers fill current, status, peak, max, unique and bitrate in
            // that order; the rest is the title, whose own comma is kept and whose &amp; becomes
            // &.
            TrackInfo info = TrackInfo.parse("<html><body>3,1,5,32,2,128,Fennelio, Live &amp; Loud</body></html>");
            assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(info.currentListeners, info.streamStatus,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            assertEquals("Fennelio, Live & Loud", info.getStreamTitle());
            // A page with no status line parses to null, and so does a line with a non-numeric
            // bitrate.
            assertNull(TrackInfo.parse("<html><body><h1>It works!</h1></body></html>"));
            assertNull(TrackInfo.parse("<html><body>3,1,5,32,2,many,Song</body></html>"));
        }
    }
}

/*
 * These tests drive AudioCacheService through its own intents and judge it by the broadcasts it
 * sends and by its getters. setUp serves the test files on port 8000 and registers for the eight
 * cache events before anything starts, and every broadcast is logged in heard. start hands an
 * intent to the service and settles, await polls until an event shows up, and last reads the
 * newest one. Tests that reuse the log clear it first, so a broadcast left from an earlier step
 * cannot satisfy a later check.
 */
package com.fennelio.musik1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;

/**
 * The download cache service, started with its own intents as the app would: downloads, deletes, and the cache
 * index saved, loaded and switched.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Actions and broadcasts are built from this prefix; for example, CACHE + "broadcast." +
     * "DOWNLOADED" gives "com.fennelio.musik1.AudioCache.broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.fennelio.musik1.AudioCache.";
    private static final String EXTRA = "com.fennelio.musik1.extra.";
    /**
     * These match the names Device registers for each file in Device.SERVER_FILES, where the byte
     * comparisons read night.mp3.
     */
    private static final String NIGHT = "http://localhost:8000/files/night.mp3";
    private static final String DUSK = "http://localhost:8000/files/dusk.mp3";

    private ShoutcastServer server;
    private Device device;
    /** The service's broadcasts, in the order heard. */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ShoutcastServer(8000, Device.SERVER_FILES);
        server.start();
        device = new Device();
        List<String> actions = new ArrayList<>();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            actions.add(CACHE + "broadcast." + event);
        }
        // The receiver is registered before any service starts, so no broadcast is missed.
        device.hear(heard::add, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8000 for the next test's setUp.
        server.stop();
    }

    private void start(String action, String extra, String value) {
        // Only one String extra fits here, so the test that needs the boolean OVERWRITE extra
        // builds its own intent.
        device.app.startService(new Intent(CACHE + "action." + action, null, device.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        device.settle();
    }

    /** The last broadcast of the event, or null. */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : heard) {
            // found is overwritten on each match, so the latest broadcast wins; an event never
            // heard gives null.
            found = intent.getAction().equals(CACHE + "broadcast." + event) ? intent : found;
        }
        return found;
    }

    private void await(String event) {
        device.await(() -> last(event) != null);
    }

    private AudioCacheService cache() {
        // Device keeps one instance per class, and started intents reach that same object, so
        // these getters show the state the intents left behind.
        return device.service(AudioCacheService.class);
    }

    /** Downloads the track and gives its cached file. */
    private File download(String uri) {
        // Clearing the log keeps last("DOWNLOADED") from returning an earlier download's
        // broadcast.
        heard.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        await("DOWNLOADED");
        return new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadFetchesTrackIntoCacheFolder() throws Exception {
        File file = download(NIGHT);

        // indexOf finds the newest of each event, so this checks that DOWNLOADING came before
        // DOWNLOADED.
        assertTrue(heard.indexOf(last("DOWNLOADING")) < heard.indexOf(last("DOWNLOADED")));
        assertEquals(NIGHT, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache().getCacheDirPath(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File(Device.SERVER_FILES, "night.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(NIGHT));
        assertEquals(file.getPath(), cache().getFilePath(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(NIGHT));
    }

    @Test
    public void cachedTrackIsNotFetchedAgainWhileItsFileIsThere() {
        File file = download(NIGHT);
        heard.clear();

        // This is asserted straight after start without await, so the already-cached reply must
        // arrive within settle. The state is READY here, not DOWNLOADED.
        start("DOWNLOAD", "FROM_URI", NIGHT);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(last("DOWNLOADING"));
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(NIGHT));

        // A cached file that has gone is fetched anew
        assertTrue(file.delete());
        // After the file is deleted, the new download writes to the same path.
        assertEquals(file, download(NIGHT));
        assertNull(last("ALREADY_IN_CACHE"));
        assertTrue(file.length() > 0);
    }

    @Test
    public void overwritingDownloadFetchesTheTrackAgain() throws Exception {
        File file = download(NIGHT);
        // Three junk bytes make the comparison below fail unless the track is really fetched
        // again.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        heard.clear();

        device.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, device.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", NIGHT).putExtra(EXTRA + "OVERWRITE", true));
        await("DOWNLOADED");
        assertNull(last("ALREADY_IN_CACHE"));
        assertArrayEquals(Files.readAllBytes(new File(Device.SERVER_FILES, "night.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesCachedFile() {
        File file = download(DUSK);

        start("DELETE", "FROM_URI", DUSK);
        await("DELETED");
        assertEquals(DUSK, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache().isCached(DUSK));
    }

    @Test
    public void failedDownloadBroadcastsErrorAndKeepsNoFile() throws Exception {
        // This second server answers every path on port 8001 with a 200 HTML page.
        HttpServer pages = HttpServer.create(new InetSocketAddress(8001), 0);
        pages.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a track</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        try {
            // A missing file, then an HTML page served as a track
            for (String uri : new String[] {"http://localhost:8000/files/none.mp3",
                    "http://localhost:8001/track.mp3"}) {
                heard.clear();
                start("DOWNLOAD", "FROM_URI", uri);
                await("ERROR");
                assertNull(last("DOWNLOADED"));
                assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(uri));
                assertFalse(cache().isCached(uri));
                // After each failure the cache folder must hold no file at all.
                assertEquals(0, new File(cache().getCacheDirPath()).list().length);
                assertEquals(uri, last("ERROR").getStringExtra(EXTRA + "FILE"));
            }
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() {
        // The root URL is the live stream, so this download never finishes by itself.
        String live = "http://localhost:8000/";
        File folder = new File(cache().getCacheDirPath());
        start("DOWNLOAD", "FROM_URI", live);
        // Exactly one file with bytes in it shows the download is part way through.
        device.await(() -> last("DOWNLOADING") != null && folder.list().length == 1
                && folder.listFiles()[0].length() > 0);

        // Cancelling calls the service object directly, not through an intent.
        cache().cancelDownload(live);
        device.await(() -> "CANCELLED".equals(last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS")));
        assertEquals(live, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(live));
        assertNull(last("DOWNLOADED"));
        // The partial file is gone once the cancel is reported.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void savedCacheIsLoadedBackUnchanged() {
        File file = download(NIGHT);
        start("SAVE_CACHE", "FILENAME", "one.dat");
        await("SAVED");
        // getFileStreamPath points into the app's files folder, where SAVE_CACHE wrote the index.
        assertTrue(device.app.getFileStreamPath("one.dat").length() > 0);

        // DELETED is awaited so the load runs last and restores the saved entry.
        start("DELETE", "FROM_URI", NIGHT);
        await("DELETED");
        start("LOAD_CACHE", "FILENAME", "one.dat");
        await("LOADED");
        assertTrue(cache().isCached(NIGHT));
        assertEquals(file.getPath(), cache().getFilePath(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(NIGHT));
    }

    @Test
    public void switchCacheKeepsEachIndexApart() {
        // switchCache is a direct call whose LOADED broadcast is awaited before the first download
        // into index a.dat.
        cache().switchCache("a.dat");
        await("LOADED");
        File night = download(NIGHT);

        heard.clear();
        // Switching saves the current index under its old name, then loads the new one; the SAVED
        // extra shows which index was written.
        cache().switchCache("b.dat");
        device.await(() -> last("LOADED") != null);
        assertEquals("a.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache().contains(NIGHT));
        download(DUSK);

        heard.clear();
        // Back on a.dat, NIGHT returns with its old path and DUSK, which only b.dat holds, is
        // absent.
        cache().switchCache("a.dat");
        device.await(() -> last("LOADED") != null);
        assertEquals("b.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("a.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(night.getPath(), cache().getFilePath(NIGHT));
        assertTrue(cache().isCached(NIGHT));
        assertFalse(cache().contains(DUSK));
    }
}

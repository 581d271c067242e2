/*
 * onStartCommand runs on the main thread and adds requests to a queue guarded by the service's
 * monitor. It starts one worker thread when none is running. The worker takes one request at a
 * time, marks its uri as current, downloads it, then clears both current and any cancel mark.
 * Cancelling the current uri sets a flag that the copy loop checks between reads. Cancelling a
 * queued uri removes it and replies CANCELLED at once. When the queue is empty, the worker clears
 * itself and stops the service with the last start id.
 */
package com.fennelio.musik1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads files one at a time on a worker thread. A request names FROM_URI and
 * TO_PATH; the file is written to TO_PATH.part and renamed when complete. The
 * CANCEL action stops a running download or drops a queued one. The replies are
 * the broadcasts DOWNLOADING, DOWNLOADED, CANCELLED and ERROR.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.fennelio.musik1.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.fennelio.musik1.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.fennelio.musik1.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fennelio.musik1.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.fennelio.musik1.extra.AUTOPLAY";
    /**
     * open makes at most 6 requests (redirect counts 0 to 5). After that it returns the last 3xx
     * response, which download rejects as a non-200 error.
     */
    private static final int MAX_REDIRECTS = 5;

    // Guarded by this
    private final ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
    /**
     * Only the current uri is ever added here. The worker removes it after download returns.
     */
    private final Set<String> cancelled = new HashSet<String>();
    /**
     * Null between requests. Used to ignore duplicate requests and to target a cancel.
     */
    private String current;
    private Thread worker;
    /**
     * stopSelf(int) stops the service only if the id is the latest one passed to onStartCommand. A
     * request that arrives later therefore keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent, cancel included, must carry FROM_URI, since uri is dereferenced below.
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        Intent dropped = null;
        synchronized (this) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (uri.equals(current)) {
                    cancelled.add(uri);
                } else if ((dropped = queued(uri)) != null) {
                    queue.remove(dropped);
                }
            } else if (!uri.equals(current) && queued(uri) == null) {
                queue.add(intent);
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            work();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
            // No worker means nothing is queued or running, as after a cancel with no download.
            // The service then stops for this start id.
            if (worker == null) {
                stopSelf(startId);
            }
        }
        // Sent after leaving the monitor so the broadcast does not hold the lock.
        if (dropped != null) {
            sendBroadcast(reply("CANCELLED", uri));
        }
        return START_NOT_STICKY;
    }

    /**
     * The queued request for the uri, or null.
     */
    private Intent queued(String uri) {
        // Linear scan; the caller must hold the monitor.
        for (Intent request : queue) {
            if (uri.equals(request.getStringExtra(EXTRA_FROM_URI))) {
                return request;
            }
        }
        return null;
    }

    private synchronized boolean isCancelled(String uri) {
        return cancelled.contains(uri);
    }

    /**
     * The worker: runs the queued requests, then stops the service.
     */
    private void work() {
        while (true) {
            Intent request;
            synchronized (this) {
                request = queue.poll();
                if (request == null) {
                    // Cleared in the same locked block as the empty poll. A concurrent
                    // onStartCommand either queues before the poll, so the request is taken, or
                    // sees a null worker and starts a new one.
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                current = request.getStringExtra(EXTRA_FROM_URI);
            }
            download(request);
            synchronized (this) {
                // Dropping the mark lets a later request for the same uri run instead of stopping
                // at once.
                cancelled.remove(current);
                current = null;
            }
        }
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String path = request.getStringExtra(EXTRA_TO_PATH);
        boolean autoplay = request.getBooleanExtra(EXTRA_AUTOPLAY, false);
        File target = new File(path);
        File part = new File(path + ".part");

        // Without OVERWRITE, a non-empty target is reported DOWNLOADED without any network use. A
        // missing or zero-length file (length() is 0 for both) is fetched again.
        if (!request.getBooleanExtra("com.fennelio.musik1.extra.OVERWRITE", false) && target.length() > 0) {
            sendBroadcast(reply("DOWNLOADED", uri).putExtra(EXTRA_TO_PATH, path).putExtra(EXTRA_AUTOPLAY, autoplay));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = open(uri, request.getStringExtra("com.fennelio.musik1.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> blocked =
                    request.getStringArrayListExtra("com.fennelio.musik1.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". Entries in the list must be lower-case to match.
            if (type != null && blocked != null && blocked.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }
            sendBroadcast(reply("DOWNLOADING", uri).putExtra(EXTRA_TO_PATH, path));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // The cancel flag is checked before each read of up to 16 KiB. A read blocked on
                // the network returns within the 30-second read timeout.
                while (!isCancelled(uri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancel that arrives after the final read still counts. The part file is deleted
            // and the target stays untouched.
            if (isCancelled(uri)) {
                part.delete();
                sendBroadcast(reply("CANCELLED", uri));
            } else if (part.renameTo(target)) {
                sendBroadcast(reply("DOWNLOADED", uri).putExtra(EXTRA_TO_PATH, path).putExtra(EXTRA_AUTOPLAY, autoplay));
            } else {
                // renameTo reports failure by returning false, so it is turned into an exception
                // to share the ERROR path.
                throw new IOException("Cannot rename " + part);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            // The message may be null for some exceptions. The partial file is always removed
            // first.
            sendBroadcast(reply("ERROR", uri).putExtra("com.fennelio.musik1.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Connects to the uri, following up to MAX_REDIRECTS redirects, http to https included.
     */
    private static HttpURLConnection open(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand because HttpURLConnection does not follow them
            // between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and reads the status.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // For example, 302 with a Location gives 3 and is followed. A 304 without a Location,
            // or any non-3xx code, returns this connection.
            if (code / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Resolves a relative Location such as "/b.mp3" against the current URL.
            url = new URL(url, location);
        }
    }

    /**
     * Limited to this app's package and given the DEFAULT category, like every reply here.
     */
    private Intent reply(String event, String uri) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, uri);
        return intent;
    }
}

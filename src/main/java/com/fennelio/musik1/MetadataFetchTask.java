package com.fennelio.musik1;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a stream URL and parses it into a TrackInfo.
 * The listener is called from onPostExecute, on the UI thread, and never after a cancel: first
 * onError(url, code) when the fetch failed, then always exactly one onTrackInfo, with
 * TrackInfo.empty() on failure.
 */
public class MetadataFetchTask extends ProgressTask<String, Void, TrackInfo> {

    /** The page is not a status line. */
    public static final int ERROR_BAD_HTML = -1;
    /** IO error or timeout. */
    public static final int ERROR_NETWORK = -2;
    /** Bad URL, HTTP status other than 200 or a type other than text/html. */
    public static final int ERROR_NOT_SHOUTCAST = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 16 * 1024;

    public interface LookupListener {
        void onTrackInfo(TrackInfo info);

        /** url is the execute argument as given. */
        void onError(String url, int code);
    }

    private final LookupListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            String scheme = stream.getProtocol();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                error = ERROR_NOT_SHOUTCAST;
                return null;
            }
            // A v1 server sends the page only to browsers; other agents get the audio.
            connection = (HttpURLConnection) new URL(scheme, stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null
                    || !type.toLowerCase(Locale.US).startsWith("text/html")) {
                error = ERROR_NOT_SHOUTCAST;
                return null;
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            InputStream in = connection.getInputStream();
            for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1; ) {
                length += n;
            }
            in.close();
            TrackInfo info = TrackInfo.parse(new String(buffer, 0, length, "UTF-8"));
            if (info == null) {
                error = ERROR_BAD_HTML;
            }
            return info;
        } catch (MalformedURLException e) {
            error = ERROR_NOT_SHOUTCAST;
        } catch (IOException e) {
            error = ERROR_NETWORK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}

package com.fennelio.musik1;

import android.text.Html;

import java.util.Locale;

/**
 * The SHOUTcast v1 status line of /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A non-zero streamStatus means online; bitrate is in kbit/s.
 */
public final class TrackInfo {

    /** The one "no metadata" instance; the screens compare it by identity. */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String streamTitle;

    public TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing (SONGTITLE), never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads the status line inside the page's body (or the whole page when it has no body), with tags
     * dropped and entities unescaped. The title may hold commas, so the line is split into 7 fields
     * at most. Returns null when the page holds no such line.
     */
    public static TrackInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            page = page.substring(start, end >= 0 ? end : page.length());
        }
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }
}

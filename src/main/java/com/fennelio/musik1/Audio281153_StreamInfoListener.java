/*
 * Handles a stream metadata lookup for an Audio281153 screen: found info goes to showTrackInfo
 * together with the item, and some errors record the failing url.
 */
package com.fennelio.musik1;

final class Audio281153_StreamInfoListener implements MetadataFetchTask.LookupListener {

    Audio281153_StreamInfoListener (Audio281153 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio281153.showTrackInfo(activity, item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NOT_SHOUTCAST and ERROR_BAD_HTML store the url in lastBadUrl; every other
        // code falls to the empty default.
        switch (code) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_BAD_HTML:
                activity.lastBadUrl = url;
                break;
            default:
                break;
        }
    }

    final Audio281153 activity;
    final AudioItem item;
}

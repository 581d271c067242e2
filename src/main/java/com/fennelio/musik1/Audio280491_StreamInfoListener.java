/*
 * Handles a stream metadata lookup for an Audio280491 screen: found info goes to showTrackInfo
 * together with the item, and some errors record the failing url.
 */
package com.fennelio.musik1;

    final class Audio280491_StreamInfoListener implements MetadataFetchTask.LookupListener {
        final Audio280491     activity;
        final AudioItem item;

        Audio280491_StreamInfoListener(Audio280491 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            Audio280491.showTrackInfo(this.activity, this.item, trackInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only ERROR_NOT_SHOUTCAST and ERROR_BAD_HTML store the url in lastBadUrl; any other
            // code is ignored.
            switch (code) {
                case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
                case MetadataFetchTask.ERROR_BAD_HTML:
                    this.activity.lastBadUrl = url;
            }

        }
    }

/*
 * Shows an Audio280952 screen's track info from the item alone, with no tags read: title and
 * description come from the item, the other fields are blanked, then dialog 2 is shown.
 */
package com.fennelio.musik1;

    final class Audio280952_ShowInfoWithoutTags implements Runnable {
        final Audio280952     activity;
        final AudioItem item;

        Audio280952_ShowInfoWithoutTags(Audio280952 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio280952.resetTrackState(activity);
            // refreshPlaybackUi runs here before the fields are filled and showingTrackInfo is
            // set, the reverse of the order in the file listener.
            Audio280952.refreshPlaybackUi(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio280952.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

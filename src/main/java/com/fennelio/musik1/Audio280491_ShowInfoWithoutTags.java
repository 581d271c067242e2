/*
 * Shows an Audio280491 screen's track info from the item alone, with no tags read: title and
 * description come from the item, the other fields are blanked, then dialog 2 is shown.
 */
package com.fennelio.musik1;

    final class Audio280491_ShowInfoWithoutTags implements Runnable {
        final Audio280491     activity;
        final AudioItem item;

        Audio280491_ShowInfoWithoutTags(Audio280491 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio280491.resetTrackState(activity);
            // refreshPlaybackUi runs here before the fields are filled and showingTrackInfo is
            // set, the reverse of the order in the file listener.
            Audio280491.refreshPlaybackUi(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio280491.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

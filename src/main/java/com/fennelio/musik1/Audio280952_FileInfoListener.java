/*
 * Turns the tags read for a file track into an Audio280952 screen's track info: it removes dialog
 * 3, calls resetTrackState, fills the trackInfo fields, calls refreshPlaybackUi and shows dialog
 * 2.
 */
package com.fennelio.musik1;

    final class Audio280952_FileInfoListener implements MetadataListener {
        final Audio280952     activity;
        final AudioItem item;

        Audio280952_FileInfoListener(Audio280952 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(MetadataResult result) {
            activity.removeDialog(3);
            Audio280952.resetTrackState(activity);
            activity.trackInfoTitle = item.title;
            // A null result, which AudioInfoTask delivers when the read fails, leaves artist,
            // album and year empty; the title always comes from the item, even when tags were
            // read.
            if (result != null) {
                activity.trackInfoArtist = result.artist;
                activity.trackInfoAlbum = result.album;
                activity.trackInfoYear = result.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio280952.resetTrackInfoScroll(activity);
            activity.showingTrackInfo = true;
            Audio280952.refreshPlaybackUi(activity);
            activity.showDialog(2);
        }
    }

/*
 * Turns the tags read for a file track into an Audio281153 screen's track info: it removes
 * DIALOG_GETTING_TRACK_INFO, calls resetTrackState, fills the trackInfo fields, calls
 * refreshPlaybackUi and shows DIALOG_TRACK_INFO.
 */
package com.fennelio.musik1;

final class Audio281153_FileInfoListener implements MetadataListener {

    Audio281153_FileInfoListener (Audio281153 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(MetadataResult result) {
        activity.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Audio281153.resetTrackState(activity);
        activity.trackInfoTitle = item.title;
        // A null result, which AudioInfoTask delivers when the read fails, leaves artist, album
        // and year empty; the title always comes from the item, even when tags were read.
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
        Audio281153.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio281153.refreshPlaybackUi(activity);
        activity.showDialog(Audio281153.DIALOG_TRACK_INFO);
    }

    final Audio281153 activity;
    final AudioItem item;
}

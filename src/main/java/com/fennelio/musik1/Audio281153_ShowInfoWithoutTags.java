/*
 * Shows an Audio281153 screen's track info from the item alone, with no tags read: title and
 * description come from the item, the other fields are blanked, then DIALOG_TRACK_INFO is shown.
 */
package com.fennelio.musik1;

final class Audio281153_ShowInfoWithoutTags implements Runnable {

    final Audio281153 activity;
    final AudioItem item;

    Audio281153_ShowInfoWithoutTags (Audio281153 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Audio281153.resetTrackState(activity);
        // refreshPlaybackUi runs here before the fields are filled and showingTrackInfo is set,
        // the reverse of the order in the file listener.
        Audio281153.refreshPlaybackUi(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio281153.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio281153.DIALOG_TRACK_INFO);
    }
}

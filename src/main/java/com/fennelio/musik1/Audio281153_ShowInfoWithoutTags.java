package com.fennelio.musik1;

final class Audio281153_ShowInfoWithoutTags implements Runnable {

    final Audio281153 outer;
    final AudioItem item;

    Audio281153_ShowInfoWithoutTags (Audio281153 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Audio281153.resetTrackState(outer);
        Audio281153.refreshPlaybackUi(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio281153.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio281153.DIALOG_TRACK_INFO);
    }
}

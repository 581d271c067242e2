package com.fennelio.musik1;

final class Audio281153_FileInfoListener implements MetadataListener {

    Audio281153_FileInfoListener (Audio281153 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MetadataResult metadataresult) {
        outer.removeDialog(Audio281153.DIALOG_GETTING_TRACK_INFO);
        Audio281153.resetTrackState(outer);
        outer.trackInfoTitle = item.title;
        if (metadataresult != null) {
            outer.trackInfoArtist = metadataresult.artist;
            outer.trackInfoAlbum = metadataresult.album;
            outer.trackInfoYear = metadataresult.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio281153.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio281153.refreshPlaybackUi(outer);
        outer.showDialog(Audio281153.DIALOG_TRACK_INFO);
    }

    final Audio281153 outer;
    final AudioItem item;
}

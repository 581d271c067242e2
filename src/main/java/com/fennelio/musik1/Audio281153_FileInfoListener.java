package com.fennelio.musik1;

final class Audio281153_FileInfoListener implements MetadataListener {

    Audio281153_FileInfoListener (Audio281153 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MetadataResult metadataresult) {
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }

    final Audio281153 outer;
    final AudioItem item;
}

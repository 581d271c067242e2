package com.fennelio.musik1;

final class Audio281153_StreamInfoListener implements MetadataFetchTask.LookupListener {

    Audio281153_StreamInfoListener (Audio281153 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Audio281153.showTrackInfo(outer, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_BAD_HTML:
                outer.lastBadUrl = s;
                break;
            default:
                break;
        }
    }

    final Audio281153 outer;
    final AudioItem item;
}

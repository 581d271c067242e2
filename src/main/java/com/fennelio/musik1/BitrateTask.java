package com.fennelio.musik1;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by URI: an http(s) URL, or else a file path. */
public class BitrateTask extends AudioInfoTask<String> {

    public BitrateTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}

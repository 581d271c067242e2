package com.fennelio.musik1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset through its file descriptor, which it closes after the read. */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    void close(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
            // nothing left to free
        }
    }
}

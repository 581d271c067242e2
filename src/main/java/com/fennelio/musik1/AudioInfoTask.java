package com.fennelio.musik1;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads TITLE, ARTIST, ALBUM and YEAR of one source with MediaMetadataRetriever. The listener gets
 * the result once, on the UI thread, and never after a cancel; any failure delivers null.
 */
abstract class AudioInfoTask<P> extends ProgressTask<P, Void, MetadataResult> {

    private final MetadataListener listener;

    AudioInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the source. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    /** Frees the source once the read is over; nothing by default. */
    void close(P source) {
    }

    @Override
    protected MetadataResult doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return new MetadataResult(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            close(params[0]);
            try {
                retriever.release();
            } catch (IOException ignored) {
                // released anyway
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        listener.onMetadata(result);
    }
}

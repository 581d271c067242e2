package com.fennelio.musik1;

/** Receives the tags read by AssetInfoTask or BitrateTask, once, on the UI thread. */
public interface MetadataListener {
    /** result is null when nothing could be read. */
    void onMetadata(MetadataResult result);
}

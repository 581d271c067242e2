/*
 * Saves on the IntentService worker thread: the map goes to FILENAME.tmp, which replaces FILENAME
 * only after the write and the close succeed, so a failed save leaves the previously saved file in
 * place.
 */
package com.fennelio.musik1;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves an AudioCacheMap (extra AUDIO_CACHE) to the private file FILENAME, through
 * a temporary file. Replies SAVED, ERROR, or CANCELLED when there is no map.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.fennelio.musik1.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.fennelio.musik1.extra.AUDIO_CACHE");
        String event = "SAVED";
        if (map == null) {
            event = "CANCELLED";
        } else {
            try {
                OutputStream out = openFileOutput(fileName + ".tmp", MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                File saved = getFileStreamPath(fileName);
                // renameTo signals failure only by returning false; throwing here turns that into
                // the same ERROR reply as a failed write.
                if (!getFileStreamPath(fileName + ".tmp").renameTo(saved)) {
                    throw new IOException("Cannot rename to " + saved);
                }
            } catch (IOException e) {
                event = "ERROR";
            }
        }

        // The action ends in the event name; the reply stays within this app's package and carries
        // the file name back, so a receiver can tell which file the reply is for.
        Intent reply = new Intent("com.fennelio.musik1.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}

package com.fennelio.musik1;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an AudioCacheMap from the private file FILENAME. Replies LOADED with the
 * map (extra AUDIO_CACHE), an empty one if the file is missing or unreadable;
 * ERROR only when FILENAME is missing.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.fennelio.musik1.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply;
        if (fileName == null || fileName.length() == 0) {
            reply = new Intent("com.fennelio.musik1.AudioCacheLoader.broadcast.ERROR");
        } else {
            AudioCacheMap map;
            try {
                InputStream in = openFileInput(fileName);
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            } catch (IOException | RuntimeException e) {
                map = new AudioCacheMap();
            }
            reply = new Intent("com.fennelio.musik1.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.fennelio.musik1.extra.AUDIO_CACHE", map);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }
}

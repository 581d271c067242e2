/*
 * Each request runs on the IntentService worker thread. onHandleIntent maps the RingtoneManager
 * type to a public folder and calls save, which opens the source through open and streams it with
 * copy. It then sets the returned MediaStore uri as the default for that type. From Android 10 (Q)
 * save writes through a pending MediaStore row; before that it writes a plain file and registers
 * its path. Each request that is refused, or fails with IOException or SecurityException, ends in
 * one broadcast carrying the requested type.
 */
package com.fennelio.musik1;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (asset, http(s) URL or content URI) into the public ringtones, notifications or
 * alarms folder, registers it with the MediaStore as that kind of sound and makes it the default.
 * Replies with the broadcast RINGTONE_SET or ERROR. A failed copy leaves no partial file behind.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.fennelio.musik1.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.fennelio.musik1.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.fennelio.musik1.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_URI = "com.fennelio.musik1.SetRingtoneService.RINGTONE_URI";
    public static final String RINGTONE_SET = "com.fennelio.musik1.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.fennelio.musik1.SetRingtoneService.ERROR";
    /**
     * Holds either the refusal text or the caught exception's toString.
     */
    public static final String ERROR_MESSAGE = "com.fennelio.musik1.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing extra gives 0, which matches none of the three types, so dir stays null and
        // the request is refused.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        // This is replaced only after both save and setActualDefaultRingtoneUri succeed, so a
        // SecurityException from setting the default still sends the error reply.
        Intent reply = new Intent(ERROR);
        if (item == null || item.type.isLiveStream() || dir == null) {
            reply.putExtra(ERROR_MESSAGE, "Not a sound file");
        } else {
            try {
                Uri uri = save(item, intent.getStringExtra(AUDIO_FOLDER), type, dir);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                reply = new Intent(RINGTONE_SET).putExtra(RINGTONE_URI, uri.toString());
            } catch (IOException | SecurityException e) {
                reply.putExtra(ERROR_MESSAGE, e.toString());
            }
        }
        reply.putExtra(RINGTONE_TYPE, type);
        // Intent filter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT. setPackage keeps the broadcast inside this app.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        sendBroadcast(reply);
    }

    /** Copies the item into dir and returns its MediaStore uri. */
    private Uri save(AudioItem item, String folder, int type, String dir) throws IOException {
        // For example, the uri "tones/bell.ogg" gives "ogg". A uri without an extension falls back
        // to mp3, and an extension with no known mime type becomes audio/mpeg below.
        String ext = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        if (ext.isEmpty()) {
            ext = "mp3";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // For example, the title "A/B: Live?" gives "A_B_ Live_.mp3".
        String name = item.title.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim() + "." + ext;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The stream is opened before either branch, so the finally below closes it whichever
        // branch returns or throws.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The same path, trailing slash included, is used both to match an older copy and
                // for the new row.
                String path = dir + "/";
                try {
                    // An older copy made by this app; a row that cannot be removed just stays.
                    resolver.delete(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                            + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {name, path});
                } catch (SecurityException ignored) {
                    // none of ours, or not ours to delete
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                // IS_PENDING 1 keeps the row hidden from other apps while the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // Deleting the row also removes its partial file, and the original exception
                    // is rethrown.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The values are cleared so the update writes only IS_PENDING.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }

            File parent = Environment.getExternalStoragePublicDirectory(dir);
            parent.mkdirs();
            File file = new File(parent, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            String data = file.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(data);
            // Any earlier row for this path is removed, so the insert does not add a second entry
            // for the same file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {data});
            values.put(MediaStore.MediaColumns.DATA, data);
            // copy has already closed the stream, so this is the full written length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                file.delete();
                throw new IOException("MediaStore insert failed");
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /** Opens the item: an asset under folder, an http(s) URL or any other content uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tones" and uri "bell.mp3" open "tones/bell.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.isStream()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Each timeout surfaces in onHandleIntent as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Any status other than 200 fails; a 404, for example, gives "HTTP 404 for <uri>".
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Data is read in 8 KB chunks until read returns -1; the input is left for the caller
            // to close.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}

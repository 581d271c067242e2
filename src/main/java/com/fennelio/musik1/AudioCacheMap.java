package com.fennelio.musik1;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: maps the uri of a track to its CacheItem. Setters create
 * missing entries; getters do not. It is saved as a versioned binary file.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    private static final int VERSION = 1;

    /** An empty map whose setters do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap("");

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            try {
                map.readItems(new ByteArrayInputStream(in.createByteArray()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final String cacheDirPath;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * A map in audio_cache under the app's external files folder, else its files folder.
     */
    public AudioCacheMap() {
        this(defaultCacheDirPath());
    }

    public AudioCacheMap(String cacheDirPath) {
        this.cacheDirPath = cacheDirPath;
    }

    private static String defaultCacheDirPath() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir == null ? "" : new File(dir, "audio_cache").getPath();
    }

    /**
     * The entry of the uri, created if missing; a throwaway one for EMPTY.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            if (this != EMPTY) {
                items.put(uri, item);
            }
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        if (this != EMPTY) {
            this.listener = listener;
        }
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Sets the state and tells the listener, outside the lock, if it changed.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        CacheListener changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            changed = item.state != status ? listener : null;
            item.state = status;
        }
        if (changed != null) {
            changed.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    @Override
    public synchronized void setComplete(String uri, boolean isComplete) {
        entry(uri).downloaded = isComplete;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public synchronized String getFileName(String uri) {
        String path = getItem(uri).filePath;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The path a download of the uri goes to: the hex hash of the uri, then its
     * sanitized last segment, with .mp3 added if it has no extension.
     */
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.indexOf('.') < 0) {
            name += ".mp3";
        }
        return new File(cacheDirPath, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Writes the entries (not the folder) as version, count, then uri, state,
     * downloaded, progress and file path of each.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
            data.writeUTF(item.filePath);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a map in the default folder.
     */
    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.readItems(in);
        return map;
    }

    private synchronized void readItems(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
            item.filePath = data.readUTF();
            items.put(uri, item);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels the folder, then the entries as writeTo writes them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeString(cacheDirPath);
        out.writeByteArray(bytes.toByteArray());
    }
}

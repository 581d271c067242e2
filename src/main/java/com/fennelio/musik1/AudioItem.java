package com.fennelio.musik1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 * Immutable. Two items are equal when their uri, title and type are equal.
 */
public class AudioItem implements Parcelable {
    /**
     * The type of a track, named in the track_types arrays as "file", "stream"
     * or "playlist" (case ignored; unknown or empty means "file").
     */
    public enum StreamType {
        /** One track: an asset path or an http(s) URL. */
        FILE,
        /** A live stream URL. */
        STREAM,
        /** An .m3u or .pls file, asset or URL, that expands into STREAM items. */
        PLAYLIST;

        /**
         * @return true for live radio, whose metadata comes from the stream
         *         server and which cannot be downloaded or set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Get the type named by a track_types entry.
         *
         * @param name
         *            The entry; may be null
         * @return The type, FILE when unknown or empty
         */
        static StreamType of(String name) {
            String s = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            if ("stream".equals(s)) {
                return STREAM;
            }
            return "playlist".equals(s) ? PLAYLIST : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", StreamType.FILE);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), StreamType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    final String uri;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final StreamType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year,
            StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * @return An empty item, used where there is no current track. Never null.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true when both are null or both are the same track.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * @return true when o is the same track as this one.
     */
    boolean isSameTrack(AudioItem o) {
        return o != null && equals(o);
    }

    /**
     * @return true when the uri is a relative asset path.
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    /**
     * @return true when the uri is a network (http or https) address.
     */
    boolean isStream() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true when the track can be downloaded to the cache: remote and
     *         not live.
     */
    boolean isCacheable() {
        return isStream() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }
}

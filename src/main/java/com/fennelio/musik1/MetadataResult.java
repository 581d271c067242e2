package com.fennelio.musik1;

/** The tags of a track file; each is "" when absent, never null. */
public final class MetadataResult {
    public final String title, artist, album, year;

    public MetadataResult(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}

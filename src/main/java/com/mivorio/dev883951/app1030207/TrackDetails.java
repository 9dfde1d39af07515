package com.mivorio.dev883951.app1030207;

/**
 * The artist, album and year that a file's own metadata holds (each null when it holds none).
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    /**
     * Nulls are kept as given; readers check each field.
     */
    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

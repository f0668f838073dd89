package com.zenririo.aluthsongslk;

/**
 * A file's tags. A tag the file does not have is "".
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

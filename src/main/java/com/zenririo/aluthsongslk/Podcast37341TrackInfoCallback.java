/*
 * Takes the track details looked up for one AudioItem and writes them, with that item's own title
 * and description, into the Podcast37341 screen's track fields, then removes dialog 3 and shows
 * dialog 2; the screen and item are fixed when the callback is built.
 */
package com.zenririo.aluthsongslk;

final class Podcast37341TrackInfoCallback implements TrackInfoCallback
{
    final Podcast37341 podcast;
    final AudioItem item;
    
    Podcast37341TrackInfoCallback(final Podcast37341 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.pendingTrackItem = null;
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else {
            // With no TrackInfo these are blanked so the previous track's artist, album and year
            // are not shown.
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

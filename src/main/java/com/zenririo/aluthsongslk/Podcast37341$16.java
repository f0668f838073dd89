package com.zenririo.aluthsongslk;

final class Podcast37341$16 implements TrackInfoCallback
{
    final Podcast37341 podcast;
    final AudioItem item;
    
    Podcast37341$16(final Podcast37341 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast37341.access$3800(this.podcast);
        this.podcast.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist = trackInfo.artist;
            this.podcast.trackAlbum = trackInfo.album;
            this.podcast.trackYear = trackInfo.year;
        }
        else {
            // Empty strings are used so that no artist, album or year from a previous track stays
            // visible.
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        // Shoutcast text is always cleared, whether or not track info arrived.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast37341.access$3600(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast37341.access$4000(this.podcast);
        this.podcast.showDialog(2);
    }
}

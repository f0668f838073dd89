/*
 * Runnable that shows Podcast37341's dialog 2 for one AudioItem using only the item's own text. It
 * closes dialog 3, writes the item's title and description into the activity's track fields and
 * blanks the rest.
 */
package com.zenririo.aluthsongslk;

final class Podcast37341ShowTrackInfoRunnable implements Runnable
{
    final Podcast37341 podcast;
    final AudioItem item;
    
    Podcast37341ShowTrackInfoRunnable(final Podcast37341 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // pendingTrackItem is cleared here too, as in the info callback, before any field is
        // written.
        this.podcast.pendingTrackItem = null;
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        // Scroll offset goes back to 0 so the new text starts from the top.
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

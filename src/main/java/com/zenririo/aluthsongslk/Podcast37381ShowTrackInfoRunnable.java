/*
 * Shows the track-info dialog for one item using only the item's own title and description, after
 * closing dialog 3.
 */
package com.zenririo.aluthsongslk;

final class Podcast37381ShowTrackInfoRunnable implements Runnable
{
    final Podcast37381 podcast;
    final AudioItem item;

    Podcast37381ShowTrackInfoRunnable(Podcast37381 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as Podcast37381TrackInfoCallback without a TrackInfo, so every lookup field is
        // set to empty.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Here the dialog is prepared before any field is set, whereas the callback prepares it
        // after showingTrackInfo becomes true.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // The view is refreshed only after every field, including the description, has been
        // assigned.
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}

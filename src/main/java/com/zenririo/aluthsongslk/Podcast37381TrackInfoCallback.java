/*
 * Callback for a track info lookup on one audio item: it clears dialog 3, fills Podcast37381's
 * track info fields from the item and the result, and shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37381TrackInfoCallback implements TrackInfoCallback
{
    final Podcast37381 podcast;
    final AudioItem item;

    Podcast37381TrackInfoCallback(Podcast37381 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        podcast.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        // Shoutcast is cleared on both paths.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;

        this.podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}

/*
 * Fallback for a Podcast37372 when no TrackInfo is available: it replaces dialog 3 with dialog 2
 * holding the item's title and description, with artist, album, year and shoutcast blanked.
 */
package com.zenririo.aluthsongslk;

final class Podcast37372ShowTrackInfoRunnable
implements Runnable
{
    final Podcast37372 podcast;
    final AudioItem item;

    Podcast37372ShowTrackInfoRunnable(Podcast37372 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Called before the fields are filled, whereas Podcast37372TrackInfoCallback calls it
        // last.
        podcast.prepareTrackInfoDialog();
        podcast.mTrackInfoTitle = item.title;
        podcast.mTrackInfoArtist = "";
        podcast.mTrackInfoAlbum = "";
        podcast.mTrackInfoYear = "";
        podcast.mTrackInfoShoutcast = "";
        podcast.mTrackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.mShowingInfoDialog = true;
        podcast.showDialog(2);
    }
}

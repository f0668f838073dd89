/*
 * Applies a TrackInfo answer for one AudioItem to a Podcast37372, writing the m-prefixed track
 * fields and setting mShowingInfoDialog before dialog 2 is shown in place of dialog 3.
 */
package com.zenririo.aluthsongslk;

final class Podcast37372TrackInfoCallback
implements TrackInfoCallback
{
    final Podcast37372 podcast;
    final AudioItem item;

    Podcast37372TrackInfoCallback(Podcast37372 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.mTrackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so the dialog still opens with the
        // item's title and description.
        if (trackinfo != null)
        {
            podcast.mTrackInfoArtist = trackinfo.artist;
            podcast.mTrackInfoAlbum = trackinfo.album;
            podcast.mTrackInfoYear = trackinfo.year;
        } else
        {
            podcast.mTrackInfoArtist = "";
            podcast.mTrackInfoAlbum = "";
            podcast.mTrackInfoYear = "";
        }
        podcast.mTrackInfoShoutcast = "";
        podcast.mTrackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.mShowingInfoDialog = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}

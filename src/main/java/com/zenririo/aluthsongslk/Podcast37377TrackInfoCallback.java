package com.zenririo.aluthsongslk;

final class Podcast37377TrackInfoCallback
    implements TrackInfoCallback
{

    Podcast37377TrackInfoCallback(Podcast37377 podcast37377, AudioItem audioitem)
    {
    	podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the pending lookup are cleared before the track fields change. A null
        // trackinfo blanks artist, album and year.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever trackinfo holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        // Runs after showingTrackInfo is set; the no-info path prepares the dialog first.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    private final Podcast37377 podcast;
    private final AudioItem item;
}

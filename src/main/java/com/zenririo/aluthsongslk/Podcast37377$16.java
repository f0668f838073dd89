package com.zenririo.aluthsongslk;

final class Podcast37377$16
    implements TrackInfoCallback
{

    Podcast37377$16(Podcast37377 podcast37377, AudioItem audioitem)
    {
    	podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the progress indicator are cleared before the track fields change. A null
        // trackinfo blanks artist, album and genre.
        podcast.removeDialog(3);
        Podcast37377.hideProgress(podcast);
        podcast.trackUrl = item.url;
        if(trackinfo != null)
        {
            podcast.artist = trackinfo.artist;
            podcast.album = trackinfo.album;
            podcast.genre = trackinfo.genre;
        } else
        {
            podcast.artist = "";
            podcast.album = "";
            podcast.genre = "";
        }
        // Lyrics are always cleared, whatever trackinfo holds.
        podcast.lyrics = "";
        podcast.imageUrl = item.imageUrl;
        Podcast37377.updateTrackViews(podcast);
        podcast.trackInfoLoaded = true;
        // Runs after trackInfoLoaded is set, unlike the no-info path, which resets playback first.
        Podcast37377.resetPlayback(podcast);
        podcast.showDialog(2);
    }

    private final Podcast37377 podcast;
    private final AudioItem item;
}

package com.zenririo.aluthsongslk;

final class Audio533410TrackInfoCallback
    implements TrackInfoCallback {
    final AudioItem item;
    final Audio533410 this$0;

    Audio533410TrackInfoCallback(Audio533410 audio533410, AudioItem audioitem)
    {
        this$0 = audio533410;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after every
        // field is set.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

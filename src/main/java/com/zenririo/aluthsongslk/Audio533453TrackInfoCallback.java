package com.zenririo.aluthsongslk;

final class Audio533453TrackInfoCallback implements TrackInfoCallback
{
    final Audio533453 audio;
    final AudioItem item;

    Audio533453TrackInfoCallback(Audio533453 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Fields are cleared before they are filled, so nothing from an earlier item is left.
        // Title and description always come from item, never from trackInfo.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year are set to empty strings.
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoView();
        // The loaded flag is set before showDialog(2), so the dialog sees complete data.
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}

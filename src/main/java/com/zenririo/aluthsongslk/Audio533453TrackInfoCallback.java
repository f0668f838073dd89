package com.zenririo.aluthsongslk;

final class Audio533453TrackInfoCallback implements TrackInfoCallback
{
    final Audio533453 this$0;
    final AudioItem val$item;

    Audio533453TrackInfoCallback(Audio533453 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo t)
    {
        // Fields are cleared before they are filled, so nothing from an earlier item is left.
        // Title and description always come from val$item, never from t.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With a null result, artist, album and year are set to empty strings.
        if (t != null)
        {
            this.this$0.trackInfoArtist = t.artist;
            this.this$0.trackInfoAlbum = t.album;
            this.this$0.trackInfoYear = t.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoView();
        // The loaded flag is set before showDialog(2), so the dialog sees complete data.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}

package com.zenririo.aluthsongslk;

final class Podcast37348TrackInfoCallback implements TrackInfoCallback {

    Podcast37348TrackInfoCallback(Podcast37348 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and old track state cleared first, so fields from an earlier track
        // cannot show.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = var$tag.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = var$tag.description;
        this.this$0.refreshTrackInfoView();
        // The flag is set before preparing and showing dialog 2, so the dialog sees full fields.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    final Podcast37348 this$0;
    final AudioItem var$tag;
}

package com.zenririo.aluthsongslk;

final class Podcast37348$16 implements TrackInfoCallback {

    Podcast37348$16(Podcast37348 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and old track state cleared first, so fields from an earlier track
        // cannot show.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        this.this$0.trackInfoTitle = var$tag.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoGenre = info.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }

        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = var$tag.path;
        this.this$0.refreshTrackInfoViews();
        // Ready is set before binding and showing dialog 2, so the dialog sees complete fields.
        this.this$0.trackInfoReady = true;
        this.this$0.bindTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    final Podcast37348 this$0;
    final AudioItem var$tag;
}

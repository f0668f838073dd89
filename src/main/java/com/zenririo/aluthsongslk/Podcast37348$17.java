package com.zenririo.aluthsongslk;

final class Podcast37348$17 implements Runnable {

    Podcast37348$17(Podcast37348 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with the same result as a null TrackInfo: title and path are kept and the other
        // fields are blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoState();
        // Here binding happens before the fields are filled; refreshTrackInfoViews then updates
        // the views.
        this.this$0.bindTrackInfoDialog();
        this.this$0.trackInfoTitle = this.var$tag.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoPath = this.var$tag.path;
        this.this$0.refreshTrackInfoViews();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }

    final Podcast37348 this$0;
    final AudioItem var$tag;
}

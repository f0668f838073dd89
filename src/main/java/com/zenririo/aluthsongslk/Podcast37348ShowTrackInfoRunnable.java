package com.zenririo.aluthsongslk;

final class Podcast37348ShowTrackInfoRunnable implements Runnable {

    Podcast37348ShowTrackInfoRunnable(Podcast37348 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo: title and description are kept and the other
        // fields are blank.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The dialog is prepared before the fields are filled; refreshTrackInfoView then updates
        // the views.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.var$tag.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.var$tag.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Podcast37348 this$0;
    final AudioItem var$tag;
}

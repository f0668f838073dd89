package com.zenririo.aluthsongslk;

final class Podcast37362ShowTrackInfoRunnable implements Runnable {
    final Podcast37362 this$0;
    final AudioItem val$item;

    Podcast37362ShowTrackInfoRunnable(Podcast37362 podcast37362, AudioItem audioitem) {
        this.this$0 = podcast37362;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the info fields with the item's title and description only and leaves the rest
        // empty. Here prepareTrackInfoDialog runs before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

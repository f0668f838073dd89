package com.zenririo.aluthsongslk;

final class Audio533497ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio533497 this$0;

    Audio533497ShowTrackInfoRunnable(Audio533497 parent, AudioItem audioitem) {
        this.this$0 = parent;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Without track info, dialog 2 shows only the item's title and description.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, while Audio533497TrackInfoCallback runs it after refreshTrackInfoView.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.zenririo.aluthsongslk;

final class Podcast37380ShowTrackInfoRunnable implements Runnable {
    final Podcast37380 this$0;
    final AudioItem val$item;

    Podcast37380ShowTrackInfoRunnable(Podcast37380 podcast, AudioItem audioItem) {
        this$0 = podcast;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // This sets the same fields as the track-info callback, but with no artist, album or year.
        this$0.removeDialog(3);
        this$0.saveCoverArtState();
        // Here the flags are reset before the fields are filled.
        this$0.resetTrackInfoFlags();
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.restoreTrackInfoArtBitmap();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

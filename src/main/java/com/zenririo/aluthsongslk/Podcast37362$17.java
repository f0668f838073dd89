package com.zenririo.aluthsongslk;

final class Podcast37362$17 implements Runnable {
    final Podcast37362 this$0;
    final AudioItem val$item;

    Podcast37362$17(Podcast37362 podcast37362, AudioItem audioitem) {
        this.this$0 = podcast37362;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the info fields with the item's title and URL only and leaves the rest empty. Here
        // access$4000 runs before the fields are set.
        this.this$0.removeDialog(3);
        Podcast37362.access$3800(this.this$0);
        Podcast37362.access$4000(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Podcast37362.access$3600(this.this$0);
        this.this$0.infoPending = true;
        this.this$0.showDialog(2);
    }
}

package com.zenririo.aluthsongslk;

final class Podcast37362$16 implements TrackInfoCallback {
    final Podcast37362 this$0;
    final AudioItem val$item;

    Podcast37362$16(Podcast37362 podcast37362, AudioItem audioitem) {
        this.this$0 = podcast37362;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Podcast37362.access$3800(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result leaves artist, album and genre as empty strings, never null.
        if (trackinfo != null) {
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
            this.this$0.infoGenre = trackinfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Podcast37362.access$3600(this.this$0);
        // infoPending is set before dialog 2 is shown, after dialog 3 is removed.
        this.this$0.infoPending = true;
        Podcast37362.access$4000(this.this$0);
        this.this$0.showDialog(2);
    }
}

package com.zenririo.aluthsongslk;

final class Podcast37362TrackInfoCallback implements TrackInfoCallback {
    final Podcast37362 this$0;
    final AudioItem val$item;

    Podcast37362TrackInfoCallback(Podcast37362 podcast37362, AudioItem audioitem) {
        this.this$0 = podcast37362;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoView();
        // showingTrackInfo is set before dialog 2 is shown, after dialog 3 is removed.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}

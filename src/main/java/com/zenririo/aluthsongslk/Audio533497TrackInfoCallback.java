package com.zenririo.aluthsongslk;

final class Audio533497TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio533497 this$0;

    Audio533497TrackInfoCallback(Audio533497 parent, AudioItem audioitem) {
        this.this$0 = parent;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackinfo leaves artist, album and year blank; the title and description always
        // come from the item.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast is always cleared for this kind of item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}

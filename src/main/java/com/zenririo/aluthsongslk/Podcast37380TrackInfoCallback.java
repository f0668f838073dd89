package com.zenririo.aluthsongslk;

final class Podcast37380TrackInfoCallback implements TrackInfoCallback {
    final Podcast37380 this$0;
    final AudioItem val$item;

    Podcast37380TrackInfoCallback(Podcast37380 podcast, AudioItem audioItem) {
        this$0 = podcast;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.saveCoverArtState();
        this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are set to empty strings rather than null.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.restoreTrackInfoArtBitmap();
        this$0.showingTrackInfo = true;
        // Flags are reset after the fields are filled and showingTrackInfo is set, just before the
        // dialog opens.
        this$0.resetTrackInfoFlags();
        this$0.showDialog(2);
    }
}

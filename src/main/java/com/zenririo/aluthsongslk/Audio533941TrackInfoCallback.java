package com.zenririo.aluthsongslk;

final class Audio533941TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio533941 this$0;

    Audio533941TrackInfoCallback(Audio533941 audio, AudioItem item1) {
        this.this$0 = audio;
        this.item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // Views are reset first so nothing from a previous track remains.
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        // With no result, artist, album and year are blanked. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}

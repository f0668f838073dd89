package com.zenririo.aluthsongslk;

final class Audio533471$18 implements Runnable {
    final Audio533471 activity;
    final AudioItem item;

    Audio533471$18(Audio533471 audio533471, AudioItem item) {
        this.activity = audio533471;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Unlike the TrackInfoCallback path, the panel is refreshed here before the fields are
        // filled and before showingTrackInfo is set.
        Audio533471.resetTrackInfoState(this.activity);
        Audio533471.refreshTrackInfoPanel(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Only the item's own title and description are shown; the other fields are cleared.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio533471.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

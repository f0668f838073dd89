package com.zenririo.aluthsongslk;

final class Podcast37369ShowTrackInfoRunnable implements Runnable {
    final Podcast37369 activity;
    final AudioItem audioItem;

    Podcast37369ShowTrackInfoRunnable(Podcast37369 podcast, AudioItem item) {
        this.activity = podcast;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info listener with no info. Only the title and description are
        // kept, and prepareTrackInfoDialog runs before the fields are set.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

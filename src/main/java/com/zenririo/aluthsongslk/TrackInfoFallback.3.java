package com.zenririo.aluthsongslk;

/**
 * Shows the same dialog without track info, but refreshTrackInfo runs before the fields and
 * showingTrackInfo are set.
 */
final class TrackInfoFallback implements Runnable {
    final Audio533479 activity;
    final AudioItem song;

    TrackInfoFallback(final Audio533479 activity, final AudioItem song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.refreshTrackInfo();
        activity.trackInfoTitle = song.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = song.description;
        activity.applyTrackInfoToViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

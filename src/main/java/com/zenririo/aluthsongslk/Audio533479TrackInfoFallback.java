/*
 * Builds the Audio533479 track info dialog for one song without fetched details. It removes dialog
 * 3 and resets, then prepares, fills the title and description with the other fields blank,
 * refreshes the view and shows dialog 2.
 */
package com.zenririo.aluthsongslk;

/**
 * Shows the same dialog without track info, but prepareTrackInfoDialog runs before the fields and
 * showingTrackInfo are set.
 */
final class Audio533479TrackInfoFallback implements Runnable {
    final Audio533479 activity;
    final AudioItem song;

    Audio533479TrackInfoFallback(final Audio533479 activity, final AudioItem song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Because this runs while the fields still hold what resetTrackInfo left, anything it
        // reads from them is not yet this song's.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = song.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = song.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

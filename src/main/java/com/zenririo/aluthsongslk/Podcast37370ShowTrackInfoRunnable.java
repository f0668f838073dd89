/*
 * Shows dialog 2 for one AudioItem of a Podcast37370 when no TrackInfo is available. Unlike the
 * other activities' fallback runnables, it calls dismissProgress and cancelFade in place of
 * resetTrackInfo and refreshTrackInfoView. It prepares the dialog only after title and description
 * are set and the other fields are blanked.
 */
package com.zenririo.aluthsongslk;

final class Podcast37370ShowTrackInfoRunnable implements Runnable {
	private final Podcast37370 podcast;
	private final AudioItem item;

    Podcast37370ShowTrackInfoRunnable(Podcast37370 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.dismissProgress();
        this.podcast.cancelFade();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}

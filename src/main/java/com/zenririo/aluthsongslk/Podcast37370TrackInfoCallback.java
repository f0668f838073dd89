/*
 * Applies a TrackInfo answer for one AudioItem to a Podcast37370: dialog 3 is removed and
 * dismissProgress runs. Title and description come from the item, and artist, album and year come
 * from the info or are blanked when it is null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37370TrackInfoCallback implements TrackInfoCallback {
	private final Podcast37370 podcast;
	private final AudioItem item;

    Podcast37370TrackInfoCallback(Podcast37370 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.dismissProgress();
        this.podcast.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";

        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showingTrackInfo = true;
        // cancelFade runs here just before showDialog, while Podcast37370ShowTrackInfoRunnable
        // calls it before filling any field.
        this.podcast.cancelFade();
        this.podcast.showDialog(2);
    }
}

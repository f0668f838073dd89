package com.zenririo.aluthsongslk;

final class Podcast37359TrackInfoCallback implements TrackInfoCallback {
    final Podcast37359 podcast;
    final AudioItem item;

    Podcast37359TrackInfoCallback(Podcast37359 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    /**
     * A null trackInfo still opens dialog 2, with empty artist, album and year. Title and
     * description always come from the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();

        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = (trackInfo.artist);
            podcast.trackInfoAlbum = (trackInfo.album);
            podcast.trackInfoYear = (trackInfo.year);
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoView();

        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}

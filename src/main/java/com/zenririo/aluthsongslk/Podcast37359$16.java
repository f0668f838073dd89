package com.zenririo.aluthsongslk;

final class Podcast37359$16 implements TrackInfoCallback {
    final Podcast37359 podcast;
    final AudioItem item;

    Podcast37359$16(Podcast37359 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    /**
     * A null trackInfo still opens dialog 2, with empty artist, album and genre. Title and url
     * always come from the item, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast37359.access$3800(podcast);

        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = (trackInfo.artist);
            podcast.trackInfoAlbum = (trackInfo.album);
            podcast.trackInfoGenre = (trackInfo.genre);
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoGenre = "";
        }
        podcast.trackInfoComment = "";
        podcast.trackInfoUrl = item.url;

        Podcast37359.access$3600(podcast);

        podcast.showingTrackInfo = true;
        Podcast37359.access$4000(podcast);
        podcast.showDialog(2);
    }
}

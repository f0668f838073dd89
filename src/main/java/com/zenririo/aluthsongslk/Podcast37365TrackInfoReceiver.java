package com.zenririo.aluthsongslk;

/*package*/ final class Podcast37365TrackInfoReceiver implements TrackInfoCallback {
    /*package access*/ final Podcast37365 podcast;
    /*package access*/ final AudioItem item;

    /*package access*/ Podcast37365TrackInfoReceiver(Podcast37365 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: "getting track info" dialog
        podcast.removeDialog(3);
        podcast.resetTrackInfo();

        podcast.trackInfoTitle = item.title;

        // If the content tracks returned info, then update the dialog with the content track
        // specific info.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            // Missing info becomes empty strings, not null, so refreshTrackInfoView() and the
            // dialog always get non-null values.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoView();

        // The ready flag is set before showDialog(2) so that onPrepareDialog() sees the info as
        // complete.
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        // 2: track info dialog; showDialog() calls onPrepareDialog()
        podcast.showDialog(2);
    }
}

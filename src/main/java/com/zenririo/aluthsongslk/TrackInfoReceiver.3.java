package com.zenririo.aluthsongslk;

/*package*/ final class TrackInfoReceiver implements TrackInfoCallback {
    /*package access*/ final Podcast37365 podcast;
    /*package access*/ final AudioItem item;

    /*package access*/ TrackInfoReceiver(Podcast37365 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: "getting track info" dialog
        podcast.removeDialog(3);
        podcast.stopTrackInfoProgress();

        podcast.trackTitle = item.title;

        // If the content tracks returned info, then update the dialog with the content track
        // specific info.
        if (info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackDate = info.date;
        } else {
            // Missing info becomes empty strings rather than null, so updateTrackInfo() and the
            // dialog always get non-null values.
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackDate = "";
        }
        podcast.trackComment = "";
        podcast.trackPath = item.path;

        podcast.updateTrackInfo();

        // The ready flag is set before showDialog(2) so that onPrepareDialog() sees the info as
        // complete.
        podcast.trackInfoReady = true;
        podcast.prepareTrackInfoDialog();
        // 2: track info dialog; showDialog() calls onPrepareDialog()
        podcast.showDialog(2);
    }
}

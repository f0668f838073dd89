/*
 * Callback that fills the activity's track-info fields for one song and then opens dialog 2 once
 * the info arrives.
 */
package com.zenririo.aluthsongslk;

final class Audio533479TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio533479 activity;
    final AudioItem song;

    Audio533479TrackInfoReadyCallback(final Audio533479 activity, final AudioItem song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3, the same one the error toast removes, is closed first.
        activity.removeDialog(3);
        // Reset first; a null info leaves artist, album and year empty, while title and
        // description always come from the song.
        activity.resetTrackInfo();
        activity.trackInfoTitle = song.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = song.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

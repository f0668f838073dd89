/*
 * Takes the lookup result for one bound item and replaces dialog 3 with dialog 2. Title and
 * description always come from the item, and only artist, album and year come from the result.
 */
package com.zenririo.aluthsongslk;

/**
 * Fills the activity's track info fields for one item, then shows dialog 2.
 */
final class Audio533891TrackInfoReadyCallback implements
        TrackInfoCallback {
    final Audio533891 activity;
    final AudioItem item;

    Audio533891TrackInfoReadyCallback(Audio533891 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so no earlier
        // track's values remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on both branches, so no earlier shoutcast text is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

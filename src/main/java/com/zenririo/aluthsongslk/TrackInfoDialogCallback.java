/*
 * Fills the activity's track-info fields from a TrackInfo result plus the item's title and
 * description, clears the pending lookup, then swaps dialog 3 for dialog 2.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio533466 activity;
    final AudioItem item;

    TrackInfoDialogCallback(Audio533466 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);

        activity.trackInfoTask = null; activity.pendingTrackItem = null;

        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank rather than
        // carried over from an earlier track.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}

/*
 * Receives track info for one AudioItem, clears the activity's pending request, copies the result
 * into the activity's trackInfo fields, and replaces dialog 3 with dialog 2.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoReceiver implements TrackInfoCallback
{
    final Audio533437 activity;
    final AudioItem item;

    TrackInfoReceiver(Audio533437 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with an empty artist, album and year, plus the
        // item's title and description.
        if (ti != null) {
        	this.activity.trackInfoArtist = ti.artist;
        	this.activity.trackInfoAlbum = ti.album;
        	this.activity.trackInfoYear = ti.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The stored scroll offset is reset to 0 for the newly shown info.
        this.activity.trackInfoScrollY = 0;
        // All fields are set before showDialog runs.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}

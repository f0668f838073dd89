/*
 * Receives the tags read for one AudioItem, copies them onto the owning Audio533362 with the title
 * and description taken from the item, and shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533362TrackInfoCallback implements TrackInfoCallback {
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	audio.removeDialog(3);
	audio.resetTrackInfo();
	audio.trackInfoTitle = (item.title);
	// A null trackInfo, as when no tags could be read, leaves artist, album and year as empty
	// strings rather than null.
	if (trackInfo != null) {
	    audio.trackInfoArtist = (trackInfo.artist);
	    audio.trackInfoAlbum = (trackInfo.album);
	    audio.trackInfoYear = (trackInfo.year);
	} else {
	    audio.trackInfoArtist = ("");
	    audio.trackInfoAlbum = ("");
	    audio.trackInfoYear = ("");
	}
	audio.trackInfoShoutcast = ("");
	audio.trackInfoDescription = (item.description);
	audio.refreshTrackInfoView();
	audio.showingTrackInfo = true;
	audio.prepareTrackInfoDialog();
	audio.showDialog(2);
    }

    Audio533362TrackInfoCallback(Audio533362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio533362 audio;
    final AudioItem item;
}

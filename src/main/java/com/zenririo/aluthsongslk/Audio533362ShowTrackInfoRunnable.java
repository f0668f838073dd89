/*
 * Fills the owning Audio533362's track-info fields from an AudioItem alone and shows dialog 2,
 * leaving artist, album, year and shoutcast as empty strings.
 */
package com.zenririo.aluthsongslk;

final class Audio533362ShowTrackInfoRunnable implements Runnable {
    @Override
	public final void run() {
	audio.removeDialog(3);
	audio.resetTrackInfo();
	// Here prepareTrackInfoDialog runs before the fields are set, unlike
	// Audio533362TrackInfoCallback, which runs it after refreshTrackInfoView.
	audio.prepareTrackInfoDialog();
	audio.trackInfoTitle = (item.title);
	audio.trackInfoArtist = ("");
	audio.trackInfoAlbum = ("");
	audio.trackInfoYear = ("");
	audio.trackInfoShoutcast = ("");
	audio.trackInfoDescription = (item.description);
	audio.refreshTrackInfoView();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }

    Audio533362ShowTrackInfoRunnable(Audio533362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio533362 audio;
    final AudioItem item;
}

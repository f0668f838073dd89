/*
 * Runnable that shows dialog 2 holding only the item's title and description, with the artist,
 * album, year and shoutcast fields cleared.
 */
package com.zenririo.aluthsongslk;

final class BasicInfoRunnable implements Runnable {

    BasicInfoRunnable(Audio533855 activity, AudioItem item) {    
        this.outer = activity;
        this.item = item;
      }

	@Override
	public final void run() {
	    outer.removeDialog(3);
		outer.resetTrackInfo();
        // Unlike Audio533855TrackInfoReceiver, prepareTrackInfoDialog is called here before the
        // fields are filled.
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;              
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

	final Audio533855 outer;
	final AudioItem item;

}

/*
 * TrackInfoCallback that removes dialog 3, fills the activity's track-info fields from the item
 * and the received TrackInfo, refreshes the view and shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533855TrackInfoReceiver implements TrackInfoCallback {
     Audio533855TrackInfoReceiver(Audio533855 activity, AudioItem item) {      
         this.outer = activity;
         this.item = item;
       }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	    outer.removeDialog(3);
		outer.resetTrackInfo();
        outer.infoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;            
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
               outer.infoAlbum = "";
               outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;              
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        // Runs after the fields are filled and the view refreshed, just before the dialog is
        // shown.
        outer.prepareTrackInfoDialog();
	    outer.showDialog(2);
	}

	final Audio533855 outer;
	final AudioItem item;

}

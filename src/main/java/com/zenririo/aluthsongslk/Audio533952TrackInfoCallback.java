package com.zenririo.aluthsongslk;

final class Audio533952TrackInfoCallback implements TrackInfoCallback
{

	Audio533952TrackInfoCallback(Audio533952 audio533952, AudioItem audioitem)
	{
		super();
		this.this$0 = audio533952;
		this.item = audioitem;
	}

	
	/**
	 * Dialog 3 and the progress bar are removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		TrackInfo ti = info;
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// A null result still shows the dialog, with artist, album and year blank.
		if (ti != null)
		{
			this.this$0.trackInfoTitle = this.item.title;
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else
		{
			this.this$0.trackInfoTitle = this.item.title;
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
	
	final Audio533952 this$0;
	final AudioItem item;
}

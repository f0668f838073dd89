package com.zenririo.aluthsongslk;

final class Audio533952ShowTrackInfoRunnable implements Runnable
{

	Audio533952ShowTrackInfoRunnable(Audio533952 audio533952, AudioItem audioitem)
	{
		super();
		this.audio = audio533952;
		this.item = audioitem;
	}

	
	
	/**
	 * Same end state as a null result in Audio533952TrackInfoCallback, except that the dialog is prepared before
	 * the fields are set.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
	final Audio533952 audio;
	final AudioItem item;
}

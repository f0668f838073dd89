package com.zenririo.aluthsongslk;

final class Audio533952ShowTrackInfoRunnable implements Runnable
{

	Audio533952ShowTrackInfoRunnable(Audio533952 audio533952, AudioItem audioitem)
	{
		super();
		this.this$0 = audio533952;
		this.item = audioitem;
	}

	
	
	/**
	 * Same end state as a null result in Audio533952TrackInfoCallback, except that the dialog is prepared before
	 * the fields are set.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.refreshTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	final Audio533952 this$0;
	final AudioItem item;
}

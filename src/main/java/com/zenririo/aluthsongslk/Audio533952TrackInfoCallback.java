/*
 * Fills an Audio533952 screen's track info fields from a file-tag lookup and shows its track info
 * dialog, closing dialog 3 first. Title and description always come from the AudioItem given at
 * construction. Artist, album and year come from the TrackInfo, or are emptied when it is null,
 * and the stream section is always cleared.
 */
package com.zenririo.aluthsongslk;

final class Audio533952TrackInfoCallback implements TrackInfoCallback
{

	Audio533952TrackInfoCallback(Audio533952 audio533952, AudioItem audioitem)
	{
		super();
		this.audio = audio533952;
		this.item = audioitem;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		TrackInfo ti = info;
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		if (ti != null)
		{
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoView();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
	
	final Audio533952 audio;
	final AudioItem item;
}

/*
 * Fills a Podcast37364's track-info fields for one AudioItem once a TrackInfo lookup answers, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item, and artist, album
 * and year come from the TrackInfo or are blanked when it is null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37364TrackInfoCallback implements TrackInfoCallback
{

	final Podcast37364 podcast;
	final AudioItem item;

	Podcast37364TrackInfoCallback(Podcast37364 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}

}

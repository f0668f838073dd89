package com.zenririo.aluthsongslk;

final class Podcast37364ShowTrackInfoRunnable implements Runnable
{

	final Podcast37364 podcast;
	final AudioItem item;

	Podcast37364ShowTrackInfoRunnable(Podcast37364 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// Here prepareTrackInfoDialog() runs before the fields are filled and only the item's own
		// title and description are used.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}

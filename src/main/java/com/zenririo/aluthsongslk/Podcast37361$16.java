package com.zenririo.aluthsongslk;

final class Podcast37361$16 implements TrackInfoCallback {
	final Podcast37361 podcast;
	final AudioItem item;

	Podcast37361$16(final Podcast37361 paramActivity,final AudioItem paramAudioItem) {
		this.podcast = paramActivity;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//hide loading dialog
		this.podcast.removeDialog(3);
		
		Podcast37361.access$3800(this.podcast);
		
		//set the download details
		this.podcast.downloadUrl = this.item.url;
		// Without track info, the fields are set to empty strings rather than left holding the
		// previous item's details.
		if (trackInfo != null) {
			this.podcast.downloadArtist = trackInfo.artist;
			this.podcast.downloadAlbum = trackInfo.album;
			this.podcast.downloadGenre = trackInfo.genre;
		} else {
			this.podcast.downloadArtist = "";
			this.podcast.downloadAlbum = "";
			this.podcast.downloadGenre = "";
		}
		this.podcast.downloadComment = "";
		this.podcast.downloadTitle = this.item.title;
		Podcast37361.access$3600(this.podcast);
		// The flag is set only after every download field is filled and access$3600 has run.
		this.podcast.downloadDetailsSet = true;
		
		Podcast37361.access$4000(this.podcast);
		this.podcast.showDialog(2);
	}
}

package com.zenririo.aluthsongslk;

final class Podcast37361$17 implements Runnable {
	final Podcast37361 podcast;
	final AudioItem item;

	Podcast37361$17(final Podcast37361 paramActivity,final AudioItem paramAudioItem) {
		this.podcast = paramActivity;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		//hide loading dialog
		this.podcast.removeDialog(3);
		
		Podcast37361.access$3800(this.podcast);
		
		Podcast37361.access$4000(this.podcast);
		
		//set the download details
		this.podcast.downloadUrl = this.item.url;
		// No track info is available on this path, so the metadata is cleared rather than kept
		// from an earlier item.
		this.podcast.downloadArtist = "";
		this.podcast.downloadAlbum = "";
		this.podcast.downloadGenre = "";
		this.podcast.downloadComment = "";
		this.podcast.downloadTitle = this.item.title;
		Podcast37361.access$3600(this.podcast);
		// Set after all fields and access$3600, as in the track-info callback.
		this.podcast.downloadDetailsSet = true;
		
		this.podcast.showDialog(2);
	}
}

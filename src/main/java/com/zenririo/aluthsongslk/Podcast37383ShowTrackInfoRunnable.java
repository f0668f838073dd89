package com.zenririo.aluthsongslk;

final class Podcast37383ShowTrackInfoRunnable implements Runnable {
      final Podcast37383 podcast;
      final AudioItem item;
      
      Podcast37383ShowTrackInfoRunnable(Podcast37383 podcast, AudioItem item) {
                this.podcast = podcast;
                this.item = item;
     }
      
      @Override
      public final void run() {
                // As a null TrackInfo in the callback: title and description come from the
                // item, all other info fields are empty, and dialog 2 is shown.
                this.podcast.removeDialog(3);
                this.podcast.resetTrackInfo();
                this.podcast.prepareTrackInfoDialog();
                this.podcast.trackInfoTitle = this.item.title;
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
                this.podcast.trackInfoShoutcast = "";
                this.podcast.trackInfoDescription = this.item.description;
                this.podcast.refreshTrackInfoView();
                this.podcast.showingTrackInfo = true;
                this.podcast.showDialog(2);
     }
}

package com.zenririo.aluthsongslk;

final class Podcast37383$17 implements Runnable {
      final Podcast37383 podcast;
      final AudioItem item;
      
      Podcast37383$17(Podcast37383 podcast, AudioItem item) {
                this.podcast = podcast;
                this.item = item;
     }
      
      @Override
      public final void run() {
                // Same outcome as a null TrackInfo in the callback: title and URL come from the
                // item, all other info fields are empty, and dialog 2 is shown.
                this.podcast.removeDialog(3);
                Podcast37383.access$3800(this.podcast);
                Podcast37383.access$4000(this.podcast);
                this.podcast.infoTitle = this.item.title;
                this.podcast.infoArtist = "";
                this.podcast.infoAlbum = "";
                this.podcast.infoYear = "";
                this.podcast.infoComment = "";
                this.podcast.infoUrl = this.item.url;
                Podcast37383.access$3600(this.podcast);
                this.podcast.infoUpdated = true;
                this.podcast.showDialog(2);
     }
}

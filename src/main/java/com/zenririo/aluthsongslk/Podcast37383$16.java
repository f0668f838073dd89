package com.zenririo.aluthsongslk;

final class Podcast37383$16 implements TrackInfoCallback {
      final Podcast37383 podcast;
      final AudioItem item;
      
      Podcast37383$16(Podcast37383 podcast, AudioItem item) {
                this.podcast = podcast;
                this.item = item;
     }
      
      @Override
      public final void onTrackInfo(TrackInfo info) {
                this.podcast.removeDialog(3);
                Podcast37383.access$3800(this.podcast);
                this.podcast.infoTitle = this.item.title;
                // A null TrackInfo still shows the dialog, with artist, album and year blanked
                // rather than left from an earlier track.
                if(info != null) {
                          this.podcast.infoArtist = info.artist;
                          this.podcast.infoAlbum = info.album;
                          this.podcast.infoYear = info.year;
               } else {
                          this.podcast.infoArtist = "";
                          this.podcast.infoAlbum = "";
                          this.podcast.infoYear = "";
               }
                this.podcast.infoComment = "";
                this.podcast.infoUrl = this.item.url;
                Podcast37383.access$3600(this.podcast);
                // The flag is set only after every info field is assigned and before dialog 2 is
                // shown.
                this.podcast.infoUpdated = true;
                Podcast37383.access$4000(this.podcast);
                this.podcast.showDialog(2);
     }
}

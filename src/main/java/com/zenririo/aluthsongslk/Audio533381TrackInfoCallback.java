package com.zenririo.aluthsongslk;

// ---
  final class Audio533381TrackInfoCallback implements TrackInfoCallback
  {
      final Audio533381 this$0;
      final AudioItem item;

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
          // Dialog 3 is removed before dialog 2 is shown.
          this$0.removeDialog(3);
          this$0.pendingTask = null; this$0.pendingItem = null;
          this$0.trackInfoTitle = item.title;
          // A null trackInfo blanks artist, album and year instead of keeping values left over
          // from an earlier track.
          if(trackInfo != null)
          {
              this$0.trackInfoArtist = trackInfo.artist;
              this$0.trackInfoAlbum = trackInfo.album;
              this$0.trackInfoYear = trackInfo.year;
          } else
          {
              this$0.trackInfoArtist = "";
              this$0.trackInfoAlbum = "";
              this$0.trackInfoYear = "";
          }
          this$0.trackInfoShoutcast = "";
          this$0.trackInfoDescription = item.description;
          this$0.trackInfoScrollY = 0;
          // Set before showDialog(2) so that dialog sees the track info as being shown.
          this$0.showingTrackInfo = true;
          this$0.showDialog(2);
      }

      Audio533381TrackInfoCallback(Audio533381 audio, AudioItem audioitem)
      {
          this$0 = audio;
          item = audioitem;
      }
  } // Audio533381TrackInfoCallback class
// ---

package com.zenririo.aluthsongslk;

// ---
  final class Audio533381ShowTrackInfoRunnable implements Runnable
  {
      final Audio533381 this$0;
      final AudioItem item;

      @Override
      public final void run()
      {
          // Same display as with a null trackInfo.
          this$0.removeDialog(3);
          this$0.pendingTask = null; this$0.pendingItem = null;
          this$0.trackInfoTitle = item.title;
          // Only title and description come from the item. The other fields are always blank here.
          this$0.trackInfoArtist = "";
          this$0.trackInfoAlbum = "";
          this$0.trackInfoYear = "";
          this$0.trackInfoShoutcast = "";
          this$0.trackInfoDescription = item.description;
          this$0.trackInfoScrollY = 0;
          this$0.showingTrackInfo = true;
          this$0.showDialog(2);
      }

      Audio533381ShowTrackInfoRunnable(Audio533381 audio, AudioItem audioitem)
      {
          this$0 = audio;
          item = audioitem;
      }
  } // Audio533381ShowTrackInfoRunnable class
// ---

package com.zenririo.aluthsongslk;

final class Audio533410ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio533410 this$0;

    Audio533410ShowTrackInfoRunnable(Audio533410 audio533410, AudioItem audioitem)
    {
        this$0 = audio533410;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a successful lookup, but only the title and description are
        // filled.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

package com.zenririo.aluthsongslk;

final class Audio533941ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio533941 this$0;

    Audio533941ShowTrackInfoRunnable(Audio533941 audio, AudioItem item1) {
        this.this$0 = audio;
        this.item = item1;
    }

    /**
     * This is the fallback when no track info is available. It shows only the item's own title and
     * description, with the other fields blank.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

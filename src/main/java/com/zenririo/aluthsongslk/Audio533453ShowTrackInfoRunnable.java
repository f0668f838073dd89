package com.zenririo.aluthsongslk;

final class Audio533453ShowTrackInfoRunnable implements Runnable
{
    final Audio533453 this$0;
    final AudioItem val$item;

    Audio533453ShowTrackInfoRunnable(Audio533453 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback without a lookup result. Only title and description are filled, and
        // everything else is empty.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The view is refreshed and the flag set before showDialog(2), in the same order as the
        // normal result path.
        this.this$0.refreshTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

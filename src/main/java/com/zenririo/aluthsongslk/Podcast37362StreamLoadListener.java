package com.zenririo.aluthsongslk;

final class Podcast37362StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37362 this$0;
    final AudioItem val$item;

    Podcast37362StreamLoadListener(Podcast37362 podcast37362, AudioItem audioitem) {
        this.this$0 = podcast37362;
        this.val$item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult) {
        this.this$0.showTrackInfo(this.val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}

package com.zenririo.aluthsongslk;

final class Audio533535StreamLoadListener implements StreamInfoTask.LoadListener {
  final Audio533535 audio;

  final AudioItem item;

  Audio533535StreamLoadListener(Audio533535 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult paramDownloadResult) {
    audio.showTrackInfo(item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
      audio.lastBadHtml = paramString;
  }
}

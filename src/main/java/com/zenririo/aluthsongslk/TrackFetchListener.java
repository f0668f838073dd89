/*
 * Receives the result of a StreamInfoTask load for one item and passes a successful download, with
 * the item, to the owner's showTrackInfo.
 */
package com.zenririo.aluthsongslk;

final class TrackFetchListener
    implements StreamInfoTask.LoadListener {

  final Audio533924 owner;
  final AudioItem item;

  TrackFetchListener(Audio533924 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult result) {
    owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only these two codes record the URL in lastBadHtml; any other error code is ignored.
    if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
      owner.lastBadHtml = url;
    }
  }
}

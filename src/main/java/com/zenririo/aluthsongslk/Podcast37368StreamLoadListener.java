/*
 * Hands stream-info results for one item, captured at construction, to the podcast's
 * showTrackInfo, and keeps the url of some failures.
 */
package com.zenririo.aluthsongslk;

final class Podcast37368StreamLoadListener implements StreamInfoTask.LoadListener
{
  final Podcast37368 podcast;
  final AudioItem item;
  
  Podcast37368StreamLoadListener(Podcast37368 podcast, AudioItem item)
  {
    this.podcast = podcast;this.item = item;
  }
  
  /**
   * Each result goes out with the captured item, so it stays tied to that item even if another
   * item is current when it arrives.
   */
  @Override
  public final void onLoaded( DownloadResult result )
  {
    this.podcast.showTrackInfo( this.item, result );
  }
  
  @Override
  public final void onError( String url, int code )
  {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. All other codes are ignored.
    if ( ( code == StreamInfoTask.NOT_STATUS_PAGE ) || ( code == StreamInfoTask.NOT_STATUS_LINE ) )
    {
      this.podcast.lastBadHtml = url;
    }
  }
}

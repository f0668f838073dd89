/*
 * Routes the outcome of one AudioItem's stream lookup back to Audio533381: a loaded DownloadResult
 * goes to onTrackInfoLoaded with the item, while errors go through onError.
 */
package com.zenririo.aluthsongslk;

// ---
  final class Audio533381StreamLoadListener implements StreamInfoTask.LoadListener
  {
      final Audio533381 audio;
      final AudioItem item;

      @Override
      public final void onLoaded(DownloadResult result)
      {
          // The stored item pairs the result with the AudioItem that started the lookup.
          audio.onTrackInfoLoaded(item, result);
      }

      @Override
      public final void onError(String url, int errorStatus)
      {
          // Only statuses -3 and -1 keep the url in lastBadHtml. Every other error is dropped.
          if(errorStatus == StreamInfoTask.NOT_STATUS_PAGE || errorStatus == StreamInfoTask.NOT_STATUS_LINE)
              audio.lastBadHtml = url;
      }

      Audio533381StreamLoadListener(Audio533381 audio, AudioItem audioitem)
      {
          this.audio = audio;
          item = audioitem;
      }
  } // Audio533381StreamLoadListener class
// ---

/*
 * Listener for a stream-info task, bound to one song. On success it passes that song and the
 * DownloadResult to the activity's showTrackInfo. On error it may record the failing url in the
 * activity's lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Audio533479TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    final Audio533479 activity;
    final AudioItem song;

    Audio533479TrackInfoLoadListener(final Audio533479 activity, final AudioItem song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public final void onLoaded(final DownloadResult result) {
        activity.showTrackInfo(song, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the url; other errors are dropped and nothing is shown.
        if (responseCode == StreamInfoTask.NOT_STATUS_PAGE || responseCode == StreamInfoTask.NOT_STATUS_LINE)
            activity.lastBadHtml = url;
    }
}

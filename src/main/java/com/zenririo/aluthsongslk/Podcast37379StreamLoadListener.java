/*
 * Takes a StreamInfoTask outcome for one audio item. A successful load goes with that item to the
 * activity's showTrackInfo, and the two error codes tested below store their url on the activity.
 */
package com.zenririo.aluthsongslk;

        final class Podcast37379StreamLoadListener implements StreamInfoTask.LoadListener {
        private final Podcast37379 podcast;
        private final AudioItem item;

        Podcast37379StreamLoadListener(Podcast37379 podcast37379, AudioItem podcastItem) {
            this.podcast = podcast37379;
            this.item = podcastItem;
        }

        @Override
        public final void onLoaded(final DownloadResult result) {
                podcast.showTrackInfo(item, result);
        }
        
        @Override
        public final void onError(final String url, final int errorStatus) {
            // Keep the response text for error codes -3 and -1
            if (errorStatus == StreamInfoTask.NOT_STATUS_PAGE || errorStatus == StreamInfoTask.NOT_STATUS_LINE) {
                // The stored value is the url argument itself; a later matching error overwrites
                // it, and nothing here clears it.
                podcast.lastBadHtml = url;
            }
        }
}

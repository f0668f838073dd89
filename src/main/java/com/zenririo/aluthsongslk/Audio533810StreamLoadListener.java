/*
 * Hands a finished lookup for one item to the activity's showTrackInfo. On failure, it keeps the
 * returned text on the activity for two specific error codes.
 */
package com.zenririo.aluthsongslk;

	final class Audio533810StreamLoadListener implements StreamInfoTask.LoadListener {
		final Audio533810 activity;
		final AudioItem item;

		Audio533810StreamLoadListener(final Audio533810 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(final DownloadResult downloadResult) {
			this.activity.showTrackInfo(this.item, downloadResult);
		}

		@Override
		public final void onError(final String lastBadHtml, final int code) {
			// Only codes -3 and -1 store lastBadHtml. Every other code is ignored.
			if (code != StreamInfoTask.NOT_STATUS_PAGE) {
				if (code != StreamInfoTask.NOT_STATUS_LINE) {
					return;
				}
			}
			// Either accepted code overwrites any text kept from an earlier failure.
			this.activity.lastBadHtml = lastBadHtml;
		}
	}

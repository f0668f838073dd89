package com.zenririo.aluthsongslk;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Podcast37376TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The owning activity.
	 */
	final Podcast37376 podcast;
	
	/**
	 * @param plRootActivity the owning activity
	 */
	Podcast37376TrackInfoErrorRunnable(Podcast37376 plRootActivity) {
		this.podcast = plRootActivity;
	}
	
	@Override
	public final void run() {
		
        				// Dismiss the retrieving track info dialog
        				podcast.removeDialog(3);

        				// Display a toast to let the user know we couldn't get the
        				// track info.
        				Toast toast = Toast.makeText(
        						podcast,
        						R.string.unable_to_get_track_info,
        						Toast.LENGTH_LONG);
        				// Only the dialog and the toast happen here; showingTrackInfo and track
        				// fields stay as they were.
        				toast.show();	
		
	}

}

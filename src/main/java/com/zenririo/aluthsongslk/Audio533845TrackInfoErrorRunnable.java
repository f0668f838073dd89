/*
 * On a failed track-info lookup, removes dialog 3 and shows a long toast, and the track-info
 * fields stay as they were.
 */
package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533845TrackInfoErrorRunnable implements Runnable {

    Audio533845TrackInfoErrorRunnable(final Audio533845 audio) {this.audio = audio;}


    @Override
    public final void run() {audio.removeDialog((3)); Toast.makeText(audio, (R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();}


    final Audio533845 audio;

}

/*
 * On a failed lookup, removes Podcast37345's dialog 3 and shows a long toast; track fields and
 * dialog 2 are left untouched.
 */
package com.zenririo.aluthsongslk;

final class Podcast37345TrackInfoErrorRunnable implements java.lang.Runnable {

    final Podcast37345 outer;

    Podcast37345TrackInfoErrorRunnable(Podcast37345 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }
}

package com.zenririo.aluthsongslk;

import android.widget.Toast;

final class Audio533497TrackInfoErrorRunnable implements Runnable {
    final Audio533497 this$0;

    Audio533497TrackInfoErrorRunnable(Audio533497 parent) {
        this.this$0 = parent;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track fields change.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.zenririo.aluthsongslk;

final class Podcast37345$18 implements java.lang.Runnable {

    final Podcast37345 outer;

    Podcast37345$18(Podcast37345 outer) {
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

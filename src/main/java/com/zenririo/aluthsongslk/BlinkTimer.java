package com.zenririo.aluthsongslk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every INTERVAL ms until stopped. The first tick comes one
 * interval after start(). Starting a running timer and stopping a stopped one do nothing.
 */
class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}

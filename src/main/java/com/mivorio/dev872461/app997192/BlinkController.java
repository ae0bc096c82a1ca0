package com.mivorio.dev872461.app997192;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, such as blinking the time of
 * a paused track.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean started;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so a tick that is already queued when stop() runs does
            // nothing and posts no follow-up.
            if (started) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again while started changes nothing.
     */
    public void start() {
        if (!started) {
            started = true;
            // The first run comes at once; each later run follows INTERVAL_MILLIS after the one
            // before.
            handler.post(tick);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}

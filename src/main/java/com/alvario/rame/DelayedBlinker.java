package com.alvario.rame;

import android.os.Handler;

/**
 * Runs an action over and over with a delay between the runs, while it is running.
 */
final class DelayedBlinker {
    boolean running;
    final Handler handler = new Handler();
    final long delayMillis = 500;
    final Runnable task;

    DelayedBlinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    /**
     * Stops the blinking.
     */
    void reset() {
        handler.removeCallbacks(task);
        running = false;
    }
}

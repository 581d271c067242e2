package com.fennelio.musik1;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about twice a second, to blink a view.
 */
public class BlinkController {

    /**
     * Time between two runs of the task, in milliseconds
     */
    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starts running the task; does nothing when already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD);
        }
    }

    /**
     * Stops running the task; safe when not running.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

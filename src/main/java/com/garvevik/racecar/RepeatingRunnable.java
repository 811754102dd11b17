package com.garvevik.racecar;

import android.os.Handler;
import android.os.Looper;

/**
 * Runnable that runs the wrapped runnable and then posts itself again on the main looper, so
 * once run it repeats every INTERVAL_MS.
 */
public class RepeatingRunnable implements Runnable {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        // Reposted only after the task returns, so the 500 ms gap counts from the task's end and a
        // task that throws ends the repeating.
        handler.postDelayed(this, INTERVAL_MS);
    }
}

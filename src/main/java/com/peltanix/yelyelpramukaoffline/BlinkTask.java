/*
 * Repeats an action every half second on the Handler of the thread that built the task, which must
 * have a Looper, for as long as running stays true.
 */
package com.peltanix.yelyelpramukaoffline;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the thread that made the task, while running is set.
 * The owner posts runnable to start it and clears running to stop it.
 */
public class BlinkTask {
    public final Handler handler = new Handler();
    public final long intervalMillis = 500L;
    public boolean running;
    public final Runnable runnable;

    /**
     * The action runs before the check, so clearing running stops the task after the current run;
     * posting runnable again while a chain is running starts a second chain.
     */
    public BlinkTask(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.util.TimedRunnable (not in the repository).
package com.garvozo.ignition.common.util;

import com.codahale.metrics.Timer;

/**
 * Runs a task and records its run time in a timer.
 */
public class TimedRunnable implements Runnable {

    private final Runnable delegate;
    private final Timer timer;

    public TimedRunnable(Runnable delegate, Timer timer) {
        this.delegate = delegate;
        this.timer = timer;
    }

    @Override
    public void run() {
        try (Timer.Context ignored = timer.time()) {
            delegate.run();
        }
    }
}

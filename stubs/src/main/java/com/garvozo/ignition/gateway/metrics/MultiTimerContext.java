// Stand-in for the host platform's com.garvozo.ignition.gateway.metrics.MultiTimerContext (not in the repository).
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Timer;

/** Times one span on several timers at once; closing it stops them all. */
public class MultiTimerContext implements AutoCloseable {

    private final Timer.Context[] contexts;

    public MultiTimerContext(Timer... timers) {
        contexts = new Timer.Context[timers.length];
        for (int i = 0; i < timers.length; i++) {
            contexts[i] = timers[i].time();
        }
    }

    @Override
    public void close() {
        for (Timer.Context c : contexts) {
            c.stop();
        }
    }
}

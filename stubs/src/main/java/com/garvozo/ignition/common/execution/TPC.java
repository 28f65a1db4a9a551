// Stand-in for the host platform's com.garvozo.ignition.common.execution.TPC (not in the repository).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool helpers.
 */
public class TPC {

    /** Daemon threads named "{name}-{n}" in a group named after the owner. */
    public static ThreadFactory newThreadFactory(String name, String owner) {
        ThreadGroup group = new ThreadGroup(owner);
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(group, runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}

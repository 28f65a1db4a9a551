// Stand-in for the host platform's com.garvozo.ignition.common.lifecycle.AbstractLifecycle (not in the repository).
package com.garvozo.ignition.common.lifecycle;

public class AbstractLifecycle {

    private volatile boolean running;

    /** Marks the object running and runs {@link #onStartup()} once; it already counts as running there. */
    public void startup() {
        if (!running) {
            running = true;
            onStartup();
        }
    }

    /** Runs {@link #onShutdown()} if running and marks the object stopped. */
    public void shutdown() {
        if (running) {
            running = false;
            onShutdown();
        }
    }

    public boolean isRunning() {
        return running;
    }

    protected void onStartup() {
    }

    protected void onShutdown() {
    }
}

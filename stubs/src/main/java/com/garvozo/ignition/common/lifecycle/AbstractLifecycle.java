// Stand-in for the host platform's com.garvozo.ignition.common.lifecycle.AbstractLifecycle (not in the repository).
package com.garvozo.ignition.common.lifecycle;

public class AbstractLifecycle {

    private volatile boolean running;

    /** Runs {@link #onStartup()} once and marks the object running. */
    public void startup() {
        if (!running) {
            onStartup();
            running = true;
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

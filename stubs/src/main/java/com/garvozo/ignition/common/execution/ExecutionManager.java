// Stand-in for the host platform's com.garvozo.ignition.common.execution.ExecutionManager (not in the repository).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks off the calling thread, one after another. */
public class ExecutionManager {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "execution-manager");
        t.setDaemon(true);
        return t;
    });

    public void executeOnce(Runnable task) {
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdown();
    }
}

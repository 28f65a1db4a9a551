// Stand-in for the host platform's com.garvozo.ignition.common.execution.PollingBlockingTask (not in the repository).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs a blocking task at a fixed rate on the executor; runs never overlap. */
public class PollingBlockingTask {

    private final PollingFuture<Void> polling;

    public PollingBlockingTask(ScheduledExecutorService scheduler, ExecutorService executor, Runnable task, long rate,
                               TimeUnit unit, String diagnosticId) {
        polling = new PollingFuture<>(scheduler, executor, () -> {
            task.run();
            return CompletableFuture.completedFuture(null);
        }, (v, t) -> { }, rate, unit, diagnosticId) {
            @Override
            protected long getInitialRate() {
                return PollingBlockingTask.this.getInitialRate();
            }

            @Override
            protected void onShutdown() {
                PollingBlockingTask.this.onShutdown();
            }
        };
        defaultRateMillis = unit.toMillis(rate);
    }

    private final long defaultRateMillis;

    protected long getInitialRate() {
        return defaultRateMillis;
    }

    protected void onShutdown() {
    }

    public void setRate(long rate, TimeUnit unit) {
        polling.setRate(rate, unit);
    }
}

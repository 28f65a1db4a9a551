// Stand-in for the host platform's com.garvozo.ignition.common.execution.PollingFuture (not in the repository).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Fetches a value at a fixed rate and hands each result (or failure) to the consumer. The next fetch
 * is scheduled when the previous one completes, so fetches never overlap.
 */
public class PollingFuture<T> {

    private final ScheduledExecutorService scheduler;
    private final ExecutorService executor;
    private final Supplier<CompletableFuture<T>> fetch;
    private final BiConsumer<T, Throwable> consumer;
    private final String diagnosticId;
    private volatile long rateMillis;
    private boolean running;
    private boolean fetching;
    private ScheduledFuture<?> next;

    public PollingFuture(ScheduledExecutorService scheduler, ExecutorService executor, Supplier<CompletableFuture<T>> fetch,
                         BiConsumer<T, Throwable> consumer, long rate, TimeUnit unit, String diagnosticId) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.fetch = fetch;
        this.consumer = consumer;
        this.rateMillis = unit.toMillis(rate);
        this.diagnosticId = diagnosticId;
    }

    /** The rate to start with; subclasses may read it from elsewhere. */
    protected long getInitialRate() {
        return rateMillis;
    }

    public synchronized void startup() {
        rateMillis = getInitialRate();
        running = true;
        submitIfIdle();
    }

    public synchronized void shutdown() {
        running = false;
        cancelNext();
        onShutdown();
    }

    protected void onShutdown() {
    }

    public long getRateMillis() {
        return rateMillis;
    }

    /** Applies from the next scheduled fetch on; a rate of 0 or less stops the polling after the current fetch. */
    public synchronized void setRate(long rate, TimeUnit unit) {
        rateMillis = unit.toMillis(rate);
        if (running && !fetching) {
            cancelNext();
            scheduleNext();
        }
    }

    /** Fetches now, unless a fetch is already running. */
    public synchronized void submitIfIdle() {
        if (!running || fetching) {
            return;
        }
        cancelNext();
        fetching = true;
        executor.execute(this::runFetch);
    }

    private void runFetch() {
        CompletableFuture<T> future;
        try {
            future = fetch.get();
        } catch (Throwable t) {
            future = CompletableFuture.failedFuture(t);
        }
        future.whenComplete((value, error) -> {
            try {
                consumer.accept(value, error);
            } finally {
                synchronized (PollingFuture.this) {
                    fetching = false;
                    if (running) {
                        scheduleNext();
                    }
                }
            }
        });
    }

    private void scheduleNext() {
        if (rateMillis > 0) {
            next = scheduler.schedule(this::submitIfIdle, rateMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void cancelNext() {
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }

    @Override
    public String toString() {
        return "PollingFuture[" + diagnosticId + ", " + rateMillis + "ms]";
    }
}

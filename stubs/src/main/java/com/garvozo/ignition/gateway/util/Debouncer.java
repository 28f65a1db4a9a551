// Stand-in for the host platform's com.garvozo.ignition.gateway.util.Debouncer (not in the repository).
package com.garvozo.ignition.gateway.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Hands the last submitted value to the consumer once no new value came for the delay. */
public class Debouncer<T> {

    private final Consumer<T> consumer;
    private final ScheduledExecutorService scheduler;
    private final Executor executor;
    private final long delayMillis;
    private ScheduledFuture<?> pending;
    private T latest;

    private Debouncer(Builder<T> b) {
        this.consumer = b.consumer;
        this.scheduler = b.scheduler;
        this.executor = b.executor != null ? b.executor : Runnable::run;
        this.delayMillis = b.delayMillis;
    }

    public static <T> Builder<T> debounce(Consumer<T> consumer) {
        return new Builder<>(consumer);
    }

    public synchronized void submit(T value) {
        latest = value;
        if (pending != null) {
            pending.cancel(false);
        }
        pending = scheduler.schedule(() -> executor.execute(this::fire), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void fire() {
        T value;
        synchronized (this) {
            value = latest;
            latest = null;
            pending = null;
        }
        if (value != null) {
            consumer.accept(value);
        }
    }

    public static class Builder<T> {
        private final Consumer<T> consumer;
        private ScheduledExecutorService scheduler;
        private Executor executor;
        private long delayMillis;

        private Builder(Consumer<T> consumer) {
            this.consumer = consumer;
        }

        public Builder<T> setScheduler(ScheduledExecutorService scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public Builder<T> setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder<T> setDelay(long delay, TimeUnit unit) {
            this.delayMillis = unit.toMillis(delay);
            return this;
        }

        public Debouncer<T> build() {
            return new Debouncer<>(this);
        }
    }
}

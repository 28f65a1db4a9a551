// Stand-in for the host platform's com.garvozo.ignition.common.util.ExecutionQueue (not in the repository).
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.functional.FragileSupplier;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * Runs submitted tasks one at a time, in submission order, on the given executor.
 */
public class ExecutionQueue {

    private final Executor executor;
    private final Function<Runnable, Runnable> wrapper;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean draining;
    private volatile Thread current;

    public ExecutionQueue(Executor executor) {
        this(executor, Function.identity());
    }

    public ExecutionQueue(Executor executor, Function<Runnable, Runnable> wrapper) {
        this.executor = executor;
        this.wrapper = wrapper;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        enqueue(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public void submitOrRun(Runnable task) {
        if (isInQueue()) {
            task.run();
        } else {
            submit(task);
        }
    }

    /** Runs the task right away when already on this queue, else submits it. */
    public CompletableFuture<Void> runOrSubmit(FragileRunnable<?> task) {
        return runOrSubmit((FragileSupplier<Void>) () -> {
            try {
                task.run();
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            return null;
        });
    }

    public <T> CompletableFuture<T> runOrSubmit(FragileSupplier<T> task) {
        if (isInQueue()) {
            CompletableFuture<T> future = new CompletableFuture<>();
            complete(future, task);
            return future;
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        enqueue(() -> complete(future, task));
        return future;
    }

    public boolean isInQueue() {
        return current == Thread.currentThread();
    }

    public void requireInQueue() {
        if (!isInQueue()) {
            throw new IllegalStateException("Not running on the execution queue");
        }
    }

    public synchronized int getSize() {
        return tasks.size();
    }

    private static <T> void complete(CompletableFuture<T> future, FragileSupplier<T> task) {
        try {
            future.complete(task.get());
        } catch (Throwable t) {
            future.completeExceptionally(t);
        }
    }

    private void enqueue(Runnable task) {
        synchronized (this) {
            tasks.add(wrapper.apply(task));
            if (draining) {
                return;
            }
            draining = true;
        }
        executor.execute(this::drain);
    }

    private void drain() {
        current = Thread.currentThread();
        try {
            while (true) {
                Runnable next;
                synchronized (this) {
                    next = tasks.poll();
                    if (next == null) {
                        draining = false;
                        return;
                    }
                }
                next.run();
            }
        } finally {
            current = null;
        }
    }
}

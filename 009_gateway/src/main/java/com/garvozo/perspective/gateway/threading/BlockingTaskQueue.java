package com.garvozo.perspective.gateway.threading;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.sched.CancelableSchedulerAbstraction;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.GuardedBy;

import org.python.netty.util.HashedWheelTimer;

/**
 * A wrapper around an {@link ExecutorService} that allows adding blocking tasks. The queue can additionally be
 * configured to time out long-running tasks, or to discard the oldest waiting tasks once the queue is full.
 */
public class BlockingTaskQueue {
    /**
     * Runs each task; at most one task from this queue is on it at a time.
     */
    private final ExecutorService executor;
    private final CancelableSchedulerAbstraction scheduler;
    /**
     * Zero or less disables the per-task timeout.
     */
    private final long timeoutMillis;
    /**
     * Zero or less means no limit on pending tasks.
     */
    private final int maxQueueLength;
    private final ShutdownBehavior shutdownBehavior;

    /**
     * Set false once by shutdown and never reset, so a queue cannot be restarted.
     */
    @GuardedBy("pending")
    private boolean running = true;

    /**
     * The task handed to the executor and not yet finished, or null when idle; a non-null value
     * makes submit enqueue instead of run.
     */
    @GuardedBy("pending")
    private TaskWrapper executingTask = null;

    @GuardedBy("pending")
    private final Queue<TaskWrapper> pending = new LinkedList<>();

    BlockingTaskQueue(ExecutorService executor, CancelableSchedulerAbstraction scheduler, long timeoutMillis, int maxQueueLength, ShutdownBehavior shutdownBehavior) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.timeoutMillis = timeoutMillis;
        this.maxQueueLength = maxQueueLength;
        this.shutdownBehavior = shutdownBehavior;
    }

    /**
     * Enqueues a task to be executed in order on the executor thread.
     * <p>
     * This may throw a {@link QueueShutdownException} if this method is called after the queue is shut down.
     * <p>
     * The Future returned by this method may complete exceptionally, including cases where the queue is full, the task
     * reaches a timeout, or the queue is cancelled before this task resolves.
     * <p>
     * Canceling the returned CompletionStage has no effect, and does not cancel the submitted task.
     */
    public <T> CompletionStage<T> submit(BlockingCancelableTask<T> work) {
        // Captured inside the lock and returned after it is released.
        CompletionStage<T> future;

        synchronized (pending) {
            if (!running)
                throw new QueueShutdownException();

            // Clear up any work that exceeds the queue length
            while (maxQueueLength > 0 && pending.size() >= maxQueueLength) {
                // Discards from the head, so the oldest waiting task fails with
                // QueueOverflowException and the new task always gets in. The executing task is
                // not in pending and is never dropped here.
                pending.remove().onRejected();
            }

            // Enqueue the task, either scheduling it immediately or after the task in the pending queue
            TaskWrapper<T> task = new TaskWrapper<>(work);
            future = task.future;

            // Claiming executingTask before submitting keeps a second submit from starting a
            // parallel task.
            if (executingTask == null) { // immediately submit to the executor
                executingTask = task;
                executor.submit(task);
            } else {
                pending.add(task);
            }
        }

        return future;
    }

    public void shutdown() {
        synchronized (pending) {
            running = false;

            // With FLUSH_PENDING the queued tasks stay and keep being chained after the running
            // one, even though new submits are refused.
            if (shutdownBehavior.shouldCancelPending()) { // cancel pending tasks unless flushing
                while (!pending.isEmpty()) {
                    pending.remove().onShutdown(false);
                }
            }

            // Only CANCEL_RUNNING touches the running task; the other behaviours let it complete
            // normally.
            if (executingTask != null) { // cancel the running task if requested
                if (shutdownBehavior == ShutdownBehavior.CANCEL_RUNNING) {
                    executingTask.onShutdown(true);
                }
            }
        }
    }

    /**
     * The purpose of this wrapper is that if a time out occurs, the corresponding future blows up,
     * but the task may keep running in the background.
     */
    private class TaskWrapper<T> implements Runnable {
        private final BlockingCancelableTask<T> work;
        private final CompletableFuture<T> future;
        /**
         * Guards against the timeout, shutdown and normal completion all resolving the same
         * future; only the first caller wins.
         */
        private AtomicBoolean isFinished = new AtomicBoolean(false);

        private TaskWrapper(BlockingCancelableTask<T> work) {
            this.work = work;
            this.future = new CompletableFuture<>();
        }

        @Override
        public void run() {
            Runnable cancelTimeout = null;
            if (timeoutMillis > 0) {
                // The timer fires on the scheduler thread, not the executor thread, so it can fail
                // the future while call is still blocked.
                cancelTimeout = scheduler.schedule(this::onTimeout, timeoutMillis, TimeUnit.MILLISECONDS);
            }

            try {
                T result = work.call();
                onFinished(result, null, false, false);
            } catch (Throwable t) {
                onFinished(null, t, false, false);
            } finally {
                // Stops a pending timeout from firing after the work has already finished.
                if (cancelTimeout != null)
                    cancelTimeout.run();

                // Reset the interrupted flag on this thread
                Thread.interrupted();
            }
        }

        private void onTimeout() {
            onFinished(null, null, true, false);
        }

        private void onFinished(T result, Throwable failure, boolean timeout, boolean shutdown) {
            // Everything below runs once per task, so the next pending task is submitted exactly
            // once even if a timeout and completion race.
            boolean firstToFinish = !isFinished.getAndSet(true);

            if (firstToFinish) {
                try {
                    if (timeout) {
                        // The work may keep running after this; its later result is dropped
                        // because isFinished is already set.
                        cancelQuietly();
                        future.completeExceptionally(new TaskTimedOutException());
                    } else if (shutdown) {
                        cancelQuietly();
                        future.completeExceptionally(new QueueShutdownException());
                    } else if (failure != null) {
                        future.completeExceptionally(failure);
                    } else {
                        future.complete(result);
                    }
                } finally {
                    // Advancing in finally keeps the queue moving even if completing the future
                    // throws in a dependent stage. On timeout the next task can start while this
                    // one still runs.
                    synchronized (pending) {
                        if (pending.isEmpty()) {
                            executingTask = null;
                        } else {
                            executingTask = pending.remove();
                            executor.submit(executingTask);
                        }
                    }
                }
            }
        }

        /**
         * Cancel is best effort; a failing cancel must not stop the future from completing or the
         * queue from advancing.
         */
        private void cancelQuietly() {
            try {
                work.cancel();
            } catch (Throwable ignore) {
            }
        }

        private void onRejected() {
            future.completeExceptionally(new QueueOverflowException());
        }

        /**
         * A task that was only pending never reached the executor, so it must not advance the
         * queue.
         */
        private void onShutdown(boolean wasRunning) {
            if (wasRunning) {
                onFinished(null, null, false, true);
            } else {
                future.completeExceptionally(new QueueShutdownException());
            }
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        ExecutorService executor;
        CancelableSchedulerAbstraction scheduler;
        /**
         * Defaults: 30 000 ms timeout, 5 pending tasks, cancel pending on shutdown.
         */
        long timeoutMillis = TimeUnit.SECONDS.toMillis(30);
        int maxQueueLength = 5;
        ShutdownBehavior shutdownBehavior = ShutdownBehavior.CANCEL_PENDING;

        public Builder executor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder scheduler(ScheduledExecutorService scheduler) {
            this.scheduler = (r, d, u) -> {
                ScheduledFuture future = scheduler.schedule(r, d, u);
                // false leaves an already-running timeout callback uninterrupted.
                return () -> future.cancel(false);
            };

            return this;
        }

        public Builder scheduler(HashedWheelTimer wheel) {
            // The wheel timeout's cancel is the returned cancel action.
            scheduler = (r, d, u) -> wheel.newTimeout(ignored -> r.run(), d, u)::cancel;
            return this;
        }

        Builder scheduler(CancelableSchedulerAbstraction scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public Builder infiniteTimeout() {
            this.timeoutMillis = 0;
            return this;
        }

        public Builder timeout(long timeout, TimeUnit unit) {
            this.timeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder infiniteQueue() {
            return maxQueueLength(0);
        }

        public Builder maxQueueLength(int queueLength) {
            this.maxQueueLength = queueLength;
            return this;
        }

        public Builder shutdownBehavior(ShutdownBehavior shutdownBehavior) {
            this.shutdownBehavior = shutdownBehavior;
            return this;
        }

        public BlockingTaskQueue build() {
            // No default executor or scheduler; build fails on null.
            Preconditions.checkNotNull(executor);
            Preconditions.checkNotNull(scheduler);
            return new BlockingTaskQueue(executor, scheduler, timeoutMillis, maxQueueLength, shutdownBehavior);
        }
    }

    public enum ShutdownBehavior {
        FLUSH_PENDING,
        CANCEL_PENDING,
        CANCEL_RUNNING;

        boolean shouldCancelPending() {
            return this != FLUSH_PENDING;
        }
    }
}

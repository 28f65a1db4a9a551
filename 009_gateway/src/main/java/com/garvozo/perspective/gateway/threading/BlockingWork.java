/*
 * Tracks per thread whether blocking work may run: begin() throws unless the flag is on, and
 * threads start with it off. The flag is set directly, for the span of invokeBlockingTask, or for
 * the whole life of threads made by wrapThreadFactory.
 */
package com.garvozo.perspective.gateway.threading;

import com.garvozo.ignition.common.functional.FragileRunnable;

import java.util.concurrent.ThreadFactory;

public class BlockingWork {

    private static final ThreadLocal<Boolean> BLOCKING_WORK_ALLOWED =
        ThreadLocal.withInitial(() -> false);

    public static void begin() {
        if (!BLOCKING_WORK_ALLOWED.get()) {
            throw new NoBlockingWorkAllowedException();
        }
    }

    public static void setBlockingWorkAllowed(boolean allowed) {
        BLOCKING_WORK_ALLOWED.set(allowed);
    }

    public static <E extends Throwable> void invokeBlockingTask(FragileRunnable<E> runnable) throws E {
        // Saved so that nested calls restore the caller's setting rather than forcing it off; a
        // thread that was already allowed stays allowed afterward.
        boolean wasAllowed = BLOCKING_WORK_ALLOWED.get();

        try {
            BLOCKING_WORK_ALLOWED.set(true);
            runnable.run();
        } finally {
            BLOCKING_WORK_ALLOWED.set(wasAllowed);
        }
    }

    public static ThreadFactory wrapThreadFactory(ThreadFactory delegate) {
        return r -> delegate.newThread(new BlockingWorkRunnable(r));
    }

    private static class BlockingWorkRunnable implements Runnable {
        private final Runnable runnable;

        private BlockingWorkRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Set inside run() on the new thread, because the flag is thread-local and setting it
            // in the factory would mark the creating thread.
            BLOCKING_WORK_ALLOWED.set(true);
            runnable.run();
        }
    }

    public static class NoBlockingWorkAllowedException extends RuntimeException {
        NoBlockingWorkAllowedException() {
            super("No blocking work allowed on thread: " + Thread.currentThread().getName());
        }
    }

    private BlockingWork() {

    }
}

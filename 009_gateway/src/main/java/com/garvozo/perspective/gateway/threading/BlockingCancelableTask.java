package com.garvozo.perspective.gateway.threading;

import java.util.concurrent.Callable;

/**
 * A Callable whose call may block; cancel is an optional hook the queue invokes on timeout or
 * shutdown.
 */
public interface BlockingCancelableTask<T> extends Callable<T> {
    /**
     * Cancel this blocking task if it is still running. Not guaranteed to do anything, not required to do anything.
     */
    default void cancel() {

    }
}

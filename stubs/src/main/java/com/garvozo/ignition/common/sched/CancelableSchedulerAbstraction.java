// Stand-in for the host platform's com.garvozo.ignition.common.sched.CancelableSchedulerAbstraction (not in the repository).
package com.garvozo.ignition.common.sched;

import java.util.concurrent.TimeUnit;

/** Runs a task once after a delay; the returned action cancels it. */
@FunctionalInterface
public interface CancelableSchedulerAbstraction {
    Runnable schedule(Runnable task, long delay, TimeUnit unit);
}

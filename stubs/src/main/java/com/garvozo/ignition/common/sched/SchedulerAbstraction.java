// Stand-in for the host platform's com.garvozo.ignition.common.sched.SchedulerAbstraction (not in the repository).
package com.garvozo.ignition.common.sched;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
public interface SchedulerAbstraction {
    void schedule(Runnable runnable, long delay, TimeUnit unit);
}

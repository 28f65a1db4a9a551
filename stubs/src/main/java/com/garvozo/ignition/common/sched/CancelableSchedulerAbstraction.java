// Stand-in for the host platform's com.garvozo.ignition.common.sched.CancelableSchedulerAbstraction (not in the repository).
package com.garvozo.ignition.common.sched;

public class CancelableSchedulerAbstraction {
}

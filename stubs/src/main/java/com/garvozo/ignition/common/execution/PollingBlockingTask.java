// Stand-in for the host platform's com.garvozo.ignition.common.execution.PollingBlockingTask (not in the repository).
package com.garvozo.ignition.common.execution;

public class PollingBlockingTask {
}

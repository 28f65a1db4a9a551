// Stand-in for the host platform's com.garvozo.ignition.common.execution.TPC (not in the repository).
package com.garvozo.ignition.common.execution;

public class TPC {
}

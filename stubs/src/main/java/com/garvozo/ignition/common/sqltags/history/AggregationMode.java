// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.AggregationMode (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode {
}

// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.AggregationMode (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

/** The built-in history aggregates. */
public enum AggregationMode implements Aggregate {
    Average,
    MinMax,
    LastValue,
    SimpleAverage,
    Sum,
    Minimum,
    Maximum,
    DurationOn,
    DurationOff,
    CountOn,
    CountOff,
    Count,
    Range,
    Variance,
    StdDev,
    PctGood,
    PctBad;

    /** The mode whose name matches ignoring case, or null. */
    public static AggregationMode valueOfCaseInsensitive(String name) {
        for (AggregationMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}

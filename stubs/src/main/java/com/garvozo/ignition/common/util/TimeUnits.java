// Stand-in for the host platform's com.garvozo.ignition.common.util.TimeUnits (not in the repository).
package com.garvozo.ignition.common.util;

/** Units of time as history settings name them. */
public enum TimeUnits {
    MS,
    SEC,
    MIN,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR
}

// Stand-in for the host platform's com.garvozo.ignition.common.util.TimeUnits (not in the repository).
package com.garvozo.ignition.common.util;

public enum TimeUnits {
}

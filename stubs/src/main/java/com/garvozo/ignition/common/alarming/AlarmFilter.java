// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmFilter (not in the repository).
package com.garvozo.ignition.common.alarming;

public class AlarmFilter {
}

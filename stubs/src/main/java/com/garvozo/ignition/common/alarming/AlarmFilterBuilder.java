// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmFilterBuilder (not in the repository).
package com.garvozo.ignition.common.alarming;

public class AlarmFilterBuilder {
}

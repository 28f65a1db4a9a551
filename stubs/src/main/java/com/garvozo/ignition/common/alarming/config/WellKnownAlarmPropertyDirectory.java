// Stand-in for the host platform's com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory (not in the repository).
package com.garvozo.ignition.common.alarming.config;

public class WellKnownAlarmPropertyDirectory {
}

// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmEvent (not in the repository).
package com.garvozo.ignition.common.alarming;

public class AlarmEvent {
}

// Stand-in for the host platform's com.garvozo.ignition.common.alarming.PyAlarmEventImpl (not in the repository).
package com.garvozo.ignition.common.alarming;

public class PyAlarmEventImpl {
}

// Stand-in for the host platform's com.garvozo.ignition.common.alarming.config.CommonAlarmProperties (not in the repository).
package com.garvozo.ignition.common.alarming.config;

public class CommonAlarmProperties<T> {
}

// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmPriority (not in the repository).
package com.garvozo.ignition.common.alarming;

public enum AlarmPriority {
    Diagnostic, Low, Medium, High, Critical
}

// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmStateTransition (not in the repository).
package com.garvozo.ignition.common.alarming;

/** The event that last changed an alarm: it went active, cleared or was acknowledged. */
public enum AlarmStateTransition {
    Active, Clear, Ack
}

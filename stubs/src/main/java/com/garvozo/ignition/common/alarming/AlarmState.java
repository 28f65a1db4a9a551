// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmState (not in the repository).
package com.garvozo.ignition.common.alarming;

/** The state of an alarm; Enabled and Disabled are the states of alarm enable/disable journal events. */
public enum AlarmState {
    ClearAcked, ClearUnacked, ActiveAcked, ActiveUnacked, Enabled, Disabled;

    public static AlarmState of(boolean active, boolean acked) {
        return active ? (acked ? ActiveAcked : ActiveUnacked) : (acked ? ClearAcked : ClearUnacked);
    }
}

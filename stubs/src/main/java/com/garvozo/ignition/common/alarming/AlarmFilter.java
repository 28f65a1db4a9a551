// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmFilter (not in the repository).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The conditions an alarm event must meet to be part of a query result; built by AlarmFilterBuilder. */
public class AlarmFilter {

    /** Key for a condition on the event's last state transition (active, clear, ack). */
    public static final String LAST_STATE = "lastState";

    private final List<Predicate<AlarmEvent>> conditions = new ArrayList<>();
    private final Flags flags = new Flags();

    AlarmFilter(List<Predicate<AlarmEvent>> conditions) {
        this.conditions.addAll(conditions);
    }

    /** Adds a condition on the value under the key. */
    public AlarmFilter and(String key, EnumCondition<?> condition) {
        if (LAST_STATE.equals(key)) {
            conditions.add(e -> condition.matches(e.get(CommonAlarmProperties.EventState)));
        }
        return this;
    }

    public Flags getFlags() {
        return flags;
    }

    public boolean matches(AlarmEvent event) {
        return conditions.stream().allMatch(c -> c.test(event));
    }

    /** Query option bits. */
    public static class Flags {
        private int bits;

        public void setFlag(int flag, boolean on) {
            bits = on ? bits | flag : bits & ~flag;
        }
    }
}

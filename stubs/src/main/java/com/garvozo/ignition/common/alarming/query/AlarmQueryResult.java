// Stand-in for the host platform's com.garvozo.ignition.common.alarming.query.AlarmQueryResult (not in the repository).
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.ArrayList;
import java.util.Collection;

/** The alarm events an alarm query found, in order. */
public class AlarmQueryResult extends ArrayList<AlarmEvent> {

    public AlarmQueryResult() {
    }

    public AlarmQueryResult(Collection<AlarmEvent> events) {
        super(events);
    }
}

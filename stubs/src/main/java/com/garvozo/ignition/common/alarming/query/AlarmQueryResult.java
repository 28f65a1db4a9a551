// Stand-in for the host platform's com.garvozo.ignition.common.alarming.query.AlarmQueryResult (not in the repository).
package com.garvozo.ignition.common.alarming.query;

public class AlarmQueryResult {
}

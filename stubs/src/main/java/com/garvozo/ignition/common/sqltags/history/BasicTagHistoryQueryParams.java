// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

public class BasicTagHistoryQueryParams {
}

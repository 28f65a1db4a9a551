// Stand-in for the host platform's com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager (not in the repository).
package com.garvozo.ignition.gateway.sqltags.history;

public class TagHistoryManager {
}

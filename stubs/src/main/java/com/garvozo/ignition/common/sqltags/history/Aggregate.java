// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.Aggregate (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

/** A way of combining the history values that fall in one interval. */
public interface Aggregate {
}

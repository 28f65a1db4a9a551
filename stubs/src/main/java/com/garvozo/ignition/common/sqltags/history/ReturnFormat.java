// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.ReturnFormat (not in the repository).
package com.garvozo.ignition.common.sqltags.history;

/** The shape of a history result: one column per tag (Wide), one row per value (Tall), or per-tag calculations. */
public enum ReturnFormat {
    Wide,
    Tall,
    Calculations
}

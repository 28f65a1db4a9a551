// Stand-in for the host platform's com.garvozo.ignition.common.util.Flags (not in the repository).
package com.garvozo.ignition.common.util;

/** A set of option bits. */
public class Flags {

    private int bits;

    public void setFlag(int flag, boolean on) {
        bits = on ? bits | flag : bits & ~flag;
    }
}

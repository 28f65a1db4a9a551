// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.ActivityLevel (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided, Cold, Warm, Active
}

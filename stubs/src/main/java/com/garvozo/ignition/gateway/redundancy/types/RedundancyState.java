// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.RedundancyState (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
}

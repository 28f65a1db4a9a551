// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.RedundancyManager (not in the repository).
package com.garvozo.ignition.gateway.redundancy;

public class RedundancyManager {
}

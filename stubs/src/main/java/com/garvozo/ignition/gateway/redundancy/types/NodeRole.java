// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.NodeRole (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public enum NodeRole {
    Independent, Master, Backup
}

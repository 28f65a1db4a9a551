// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {

    void redundancyStateChanged(RedundancyState newState);

    void redundancyConnStatusChanged(ClusterPeerConnectionStatus status);
}

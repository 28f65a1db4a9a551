// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public class ClusterPeerConnectionStatus {

    private final ActivityLevel activityLevel;
    private final boolean connected;

    public ClusterPeerConnectionStatus(ActivityLevel activityLevel, boolean connected) {
        this.activityLevel = activityLevel;
        this.connected = connected;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public boolean isConnected() {
        return connected;
    }
}

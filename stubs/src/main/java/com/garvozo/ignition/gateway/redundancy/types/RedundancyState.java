// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.types.RedundancyState (not in the repository).
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {

    private final ActivityLevel activityLevel;
    private final NodeRole role;

    public RedundancyState(ActivityLevel activityLevel, NodeRole role) {
        this.activityLevel = activityLevel;
        this.role = role;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public NodeRole getRole() {
        return role;
    }
}

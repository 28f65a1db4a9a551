// Stand-in for the host platform's com.garvozo.ignition.gateway.redundancy.RedundancyManager (not in the repository).
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Redundancy of the gateway. The stand-in gateway runs alone: independent, active, with no peer.
 */
public class RedundancyManager {

    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile RedundancyState state = new RedundancyState(ActivityLevel.Active, NodeRole.Independent);

    public RedundancyState getCurrentState() {
        return state;
    }

    public boolean isActive() {
        return state.getActivityLevel() == ActivityLevel.Active;
    }

    public boolean isMaster() {
        return state.getRole() != NodeRole.Backup;
    }

    public HttpAddresses getAllHttpAddresses() {
        return new HttpAddresses(List.of(), List.of());
    }

    public ServerId getPeerAddress() {
        return null;
    }

    public ClusterPeerConnectionStatus getPeerConnectionStatus() {
        return new ClusterPeerConnectionStatus(ActivityLevel.Undecided, false);
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }

    public static class HttpAddresses {
        private final List<HttpURL> masterAddresses;
        private final List<HttpURL> backupAddresses;

        public HttpAddresses(List<HttpURL> masterAddresses, List<HttpURL> backupAddresses) {
            this.masterAddresses = masterAddresses;
            this.backupAddresses = backupAddresses;
        }

        public List<HttpURL> getMasterAddresses() {
            return masterAddresses;
        }

        public List<HttpURL> getBackupAddresses() {
            return backupAddresses;
        }
    }
}

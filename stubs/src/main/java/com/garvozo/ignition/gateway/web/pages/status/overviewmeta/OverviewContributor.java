// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

/**
 * Adds a module's entries to the gateway status overview.
 */
public interface OverviewContributor {

    default Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        return List.of();
    }
}

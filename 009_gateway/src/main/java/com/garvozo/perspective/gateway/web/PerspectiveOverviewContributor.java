/*
 * Supplies the gateway status overview with one connections entry that shows how many Perspective
 * sessions are open and links to the Perspective status page.
 */
package com.garvozo.perspective.gateway.web;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.perspective.gateway.GatewayHook;

import java.util.List;

public class PerspectiveOverviewContributor implements OverviewContributor {
    @Override
    public Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        GatewayHook gatewayHook = GatewayHook.get(context);
        // The predicate accepts every session, so the count covers all sessions the monitor
        // tracks.
        long sessionCount = gatewayHook.getContext().getSessionMonitor().getSessionCount(s -> true);

        // The maker edition gets its own icon variant; every other edition uses the default image.
        String icon = PlatformEdition.isMaker()
            ? "/res/perspective/images/maker/c_perspective-sessions.png"
            : "/res/perspective/images/c_perspective-sessions.png";

        ConnectionsEntry entry = new ConnectionsEntry(
            BundleUtil.i18n("perspective.StatusPage.Nav.Title"),
            "/web/status/con.perspective",
            icon
        ).addLine(
            String.format("*%d* open", sessionCount),
            false
        );

        // List.of returns an immutable list holding just this one entry.
        return List.of(entry);
    }
}

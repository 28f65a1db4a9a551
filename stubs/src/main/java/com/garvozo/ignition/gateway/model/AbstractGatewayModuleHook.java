// Stand-in for the host platform's com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook (not in the repository).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

/**
 * The entry point of a gateway module: the host calls setup, then startup, and shutdown when the module stops.
 */
public abstract class AbstractGatewayModuleHook {

    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public void notifyLicenseStateChanged(LicenseState licenseState) {
    }

    public boolean isMakerEditionCompatible() {
        return false;
    }

    /** Folder of the module's resources served under /res/{alias}. */
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    /** Mounts the module's routes under /data/{alias}. */
    public void mountRouteHandlers(RouteGroup routes) {
    }

    public void onMountedResourceRequest(String resourcePath, HttpServletResponse response) {
    }

    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.empty();
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public List<? extends INamedTab> getStatusPanels() {
        return Collections.emptyList();
    }

    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.emptyList();
    }

    public List<ConfigCategory> getConfigCategories() {
        return Collections.emptyList();
    }

    /** The handler of the module's RPC calls from a designer or client session. */
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        return null;
    }
}

/*
 * Plugs Perspective into the shared project auth-token routes. It gives them a named logger and
 * the token manager that the Perspective gateway hook holds, which is fetched from the running
 * gateway on each call.
 */
package com.garvozo.perspective.gateway.auth.token;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRoutes;
import com.garvozo.perspective.gateway.GatewayHook;

public class PerspectiveAuthTokenRoutes extends ProjectAuthTokenRoutes {

    protected LoggerEx getLog() {
        // A new logger is built on each call, not cached.
        return LoggerEx.newBuilder().build("gateway.PerspectiveAuthTokenRoutes");
    }

    protected AuthTokenManager<ProjectAuthTokenRecord, ?, ?> getAuthTokenManager() {
        IgnitionGateway gateway = IgnitionGateway.get();
        GatewayHook gatewayHook = GatewayHook.get(gateway);
        return gatewayHook.getAuthTokenManager();
    }
}

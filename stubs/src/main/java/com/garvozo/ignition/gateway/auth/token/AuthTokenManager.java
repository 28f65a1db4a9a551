// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.AuthTokenManager (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.gateway.model.GatewayContext;

/** Issues and checks auth tokens of record type R, built with record builders of type B. */
public interface AuthTokenManager<R, B, C extends AuthTokenManager.Config> {

    /** What the manager runs in. */
    interface Context {
        GatewayContext getGatewayContext();
    }

    /** The manager's settings. */
    interface Config {
    }

    /** How long a token lives. */
    interface TimeoutSettings {
    }
}

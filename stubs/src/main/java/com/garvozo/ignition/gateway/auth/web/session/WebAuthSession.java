// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.web.session.WebAuthSession (not in the repository).
package com.garvozo.ignition.gateway.auth.web.session;

import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.google.common.collect.ImmutableCollection;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A browser session's sign-in state against one identity provider. The stand-in host signs no one in: the
 * context holds no user, and grants the Public level and the session's security zones. Context changes are
 * posted as WebAuthSessionChangeEvent on the event bus.
 */
public class WebAuthSession {

    private final String idpName;
    private final EventBus eventBus = new EventBus();
    private volatile WebAuthSessionContext context;

    public WebAuthSession(String idpName, ImmutableCollection<String> securityZones) {
        this.idpName = idpName;
        List<String[]> grants = new ArrayList<>();
        grants.add(new String[]{ReservedSecurityLevel.Public.name()});
        for (String zone : securityZones) {
            grants.add(new String[]{ReservedSecurityLevel.Public.name(), ReservedSecurityLevel.SecurityZones.name(), zone});
        }
        this.context = new WebAuthSessionContext(null, SecurityLevelConfig.fromPaths(grants.toArray(new String[0][])), null);
    }

    /** The identity provider's name, empty when the project names none. */
    public Optional<String> getName() {
        return Optional.ofNullable(idpName);
    }

    public void startup() {
    }

    public void shutdown() {
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public WebAuthSessionContext getContext() {
        return context;
    }

    /** Signs the user out; returns the IdP's logout URL to visit, empty when there is none. */
    public Optional<String> logout(String message) {
        context = new WebAuthSessionContext(null, context.getSecurityLevelGrants(), null);
        eventBus.post(new WebAuthSessionChangeEvent(WebAuthSessionChangeEvent.Cause.Logout, message));
        return Optional.empty();
    }

    /** Handles the IdP's answer to a login request; no identity provider answers here, so nothing changes. */
    public void onLoginResponse(WebAuthResponseContext responseContext) {
    }

    /** Handles the IdP's answer to a logout request; no identity provider answers here, so nothing changes. */
    public void onLogoutResponse(WebAuthResponseContext responseContext) {
    }
}

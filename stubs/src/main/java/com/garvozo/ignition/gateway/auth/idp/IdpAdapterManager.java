// Stand-in for the host platform's identity provider adapter manager (not in the repository).
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.gateway.auth.web.session.WebAuthSession;

/**
 * Opens sign-in sessions against the gateway's identity providers. The stand-in host has none, so every
 * session stays signed out (no user; Public and the session's security zones granted).
 */
public class IdpAdapterManager {

    public WebAuthSession createSession(String idpName, ImmutableCollection<String> securityZones) {
        return new WebAuthSession(idpName, securityZones);
    }
}

// Stand-in for the host platform's identity provider manager (not in the repository).
package com.garvozo.ignition.gateway.auth.idp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The identity providers the gateway runs; the stand-in host runs none unless added. */
public class IdentityProviderManager {

    private final List<ManagedIdentityProvider> providers = new CopyOnWriteArrayList<>();

    public List<ManagedIdentityProvider> getIdentityProviders() {
        return providers;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.idp.ManagedIdentityProvider (not in the repository).
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

/** An identity provider the gateway runs, with the config resource it was made from. */
public class ManagedIdentityProvider {

    private final DecodedResource<ExtensionPointConfig> resource;

    public ManagedIdentityProvider(DecodedResource<ExtensionPointConfig> resource) {
        this.resource = resource;
    }

    public DecodedResource<ExtensionPointConfig> resource() {
        return resource;
    }
}

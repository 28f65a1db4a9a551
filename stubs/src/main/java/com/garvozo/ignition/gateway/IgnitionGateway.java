// Stand-in for the host platform's com.garvozo.ignition.gateway.IgnitionGateway (not in the repository).
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.gateway.auth.idp.PersistentRecordIdpAdapterConfigService;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.File;

/**
 * The running gateway: its context, reachable from anywhere once the host has started it.
 */
public class IgnitionGateway extends GatewayContext {

    private static volatile IgnitionGateway instance;

    protected CoBrandingManager coBrandingManager = new CoBrandingManager();
    protected PersistentRecordIdpAdapterConfigService idpAdapterConfigService = new PersistentRecordIdpAdapterConfigService();
    protected com.garvozo.ignition.gateway.auth.idp.IdentityProviderManager identityProviderManager =
        new com.garvozo.ignition.gateway.auth.idp.IdentityProviderManager();

    public com.garvozo.ignition.gateway.auth.idp.IdentityProviderManager getIdentityProviderManager() {
        return identityProviderManager;
    }

    public IgnitionGateway(File dataDir) {
        super(dataDir);
    }

    public static IgnitionGateway get() {
        return instance;
    }

    public static void set(IgnitionGateway gateway) {
        instance = gateway;
    }

    /** Reads the host's own resources (e.g. a project's global props), which the stand-in keeps as JSON. */
    public com.google.gson.Gson createDeserializer() {
        return new com.google.gson.Gson();
    }

    protected com.garvozo.ignition.gateway.localization.LocalizationManager localizationManager =
        new com.garvozo.ignition.gateway.localization.LocalizationManager();

    public com.garvozo.ignition.gateway.localization.LocalizationManager getLocalizationManager() {
        return localizationManager;
    }

    public CoBrandingManager getCoBrandingManager() {
        return coBrandingManager;
    }

    public PersistentRecordIdpAdapterConfigService getIdpAdapterConfigService() {
        return idpAdapterConfigService;
    }
}

/*
 * Holds the offline-mode settings: whether offline mode is on, how many days a token lasts,
 * whether to always ask the IdP, the permissions, and the allowed themes and languages. The no-arg
 * constructor and createDefault give a disabled preset, and the full constructor takes every value
 * as given. Permissions are the only field that can change after construction.
 */
package com.garvozo.perspective.common.config;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;

public class OfflineModeConfig implements Serializable {
    /**
     * Resource type key under the "com.garvozo.perspective" module, named "offline-mode-settings".
     */
    public static final ResourceType RESOURCE_TYPE =
        new ResourceType("com.garvozo.perspective", "offline-mode-settings");

    private final boolean enabled;
    private final int tokenExpiryDays;
    private final boolean alwaysAskIdP;
    /**
     * Not final, so that setPermissions can replace it.
     */
    private PermissionsConfig permissions;
    /**
     * The getters return these same arrays, so changes made through them also change this config.
     */
    private final String[] themes;
    private final String[] languages;

    public OfflineModeConfig(
            boolean enabled,
            int tokenExpiryDays,
            boolean alwaysAskIdP,
            PermissionsConfig permissions,
            String[] themes,
            String[] languages) {
        this.enabled = enabled;
        this.tokenExpiryDays = tokenExpiryDays;
        this.alwaysAskIdP = alwaysAskIdP;
        this.permissions = permissions;
        this.themes = themes;
        this.languages = languages;
    }

    /**
     * Defaults: disabled, 7-day token expiry, AllOf permissions with an empty set, and no themes
     * or languages.
     */
    public OfflineModeConfig() {
        this.enabled = false;
        this.tokenExpiryDays = 7;
        this.alwaysAskIdP = false;
        this.permissions = PermissionsConfig.of(PermissionsConfig.Type.AllOf, ImmutableSet.of());
        this.themes = new String[0];
        this.languages = new String[0];
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTokenExpiryDays() {
        return tokenExpiryDays;
    }

    public boolean isAlwaysAskIdP() {
        return alwaysAskIdP;
    }

    public PermissionsConfig getPermissions() {
        return permissions;
    }

    public String[] getThemes() {
        return themes;
    }

    public String[] getLanguages() {
        return languages;
    }

    public void setPermissions(PermissionsConfig permissions){
        this.permissions = permissions;
    }

    /**
     * Same result as calling the no-arg constructor.
     */
    public static OfflineModeConfig createDefault() {
        return new OfflineModeConfig();
    }
}

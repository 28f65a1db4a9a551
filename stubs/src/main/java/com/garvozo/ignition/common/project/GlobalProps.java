// Stand-in for the host platform's com.garvozo.ignition.common.project.GlobalProps (not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ResourceType;

/** A project's global settings. */
public class GlobalProps {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "global-props");

    private String defaultSQLTagsProviderName;
    private String defaultDatasourceName;
    private String idp;
    private boolean forceIdpAuth;
    private boolean autoIdpAuth;

    public static GlobalProps newInstance() {
        return new GlobalProps();
    }

    public String getDefaultSQLTagsProviderName() {
        return defaultSQLTagsProviderName;
    }

    public String getDefaultDatasourceName() {
        return defaultDatasourceName;
    }

    /** The identity provider that the project's users sign in with, or null for the default. */
    public String getIdp() {
        return idp;
    }

    public boolean isForceIdpAuth() {
        return forceIdpAuth;
    }

    public boolean isAutoIdpAuth() {
        return autoIdpAuth;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.model.SystemPropertiesRecord (not in the repository).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;

public class SystemPropertiesRecord {

    private volatile String systemName = "Ignition-Gateway";
    private volatile PermissionsConfig homePagePermissions;

    public String getSystemName() {
        return systemName;
    }

    public PermissionsConfig getHomePagePermissions() {
        return homePagePermissions;
    }
}

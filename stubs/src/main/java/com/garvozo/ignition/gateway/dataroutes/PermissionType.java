// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.PermissionType (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ, WRITE
}

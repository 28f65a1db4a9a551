// Stand-in for the host platform's com.garvozo.ignition.designer.auth.PermissionsConfigurator (not in the repository).
package com.garvozo.ignition.designer.auth;

public class PermissionsConfigurator {
}

// Stand-in for the host platform's com.garvozo.ignition.common.auth.permissions.PermissionsConfig (not in the repository).
package com.garvozo.ignition.common.auth.permissions;

public class PermissionsConfig {
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil (not in the repository).
package com.garvozo.ignition.gateway.tags.permissions;

public class TagPermissionsUtil {
}

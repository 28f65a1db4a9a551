// Stand-in for the host platform's com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel (not in the repository).
package com.garvozo.ignition.common.auth.security.level;

/** The security level names the platform reserves. */
public enum ReservedSecurityLevel {
    Public, Authenticated, Roles, SecurityZones;

    /** Whether the level name is this reserved level's name (case ignored). */
    public boolean matches(String levelName) {
        return name().equalsIgnoreCase(levelName);
    }
}

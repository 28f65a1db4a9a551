// Stand-in for the host platform's security level manager (not in the repository).
package com.garvozo.ignition.gateway.auth;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.List;

/**
 * The gateway's configured security levels.
 */
public class SecurityLevelManager {

    public List<SecurityLevelConfig> getSecurityLevelsConfig() {
        return List.of();
    }
}

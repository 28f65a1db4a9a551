// Stand-in for the host platform's security level manager (not in the repository).
package com.garvozo.ignition.gateway.auth;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.Arrays;
import java.util.List;

/**
 * The gateway's configured security levels.
 */
public class SecurityLevelManager {

    /**
     * The level trees of the paths in the system property {@code gateway.securityLevels}, e.g.
     * "Public,Authenticated/Roles/Administrator" (the default), comma-separated with '/' between a path's names.
     */
    public List<SecurityLevelConfig> getSecurityLevelsConfig() {
        String[][] paths = Arrays.stream(System.getProperty("gateway.securityLevels", "Public,Authenticated/Roles/Administrator")
            .split(",")).map(path -> path.trim().split("/")).toArray(String[][]::new);
        return SecurityLevelConfig.fromPaths(paths).asList();
    }
}

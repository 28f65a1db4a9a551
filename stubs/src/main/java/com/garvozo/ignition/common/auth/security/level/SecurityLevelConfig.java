// Stand-in for the host platform's com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig (not in the repository).
package com.garvozo.ignition.common.auth.security.level;

public class SecurityLevelConfig {
}

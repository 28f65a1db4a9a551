// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.SystemPropertiesConfig (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

public class SystemPropertiesConfig {
}

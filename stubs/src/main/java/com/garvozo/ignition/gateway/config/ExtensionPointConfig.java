// Stand-in for the host platform's com.garvozo.ignition.gateway.config.ExtensionPointConfig (not in the repository).
package com.garvozo.ignition.gateway.config;

public class ExtensionPointConfig {
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.ContextStartup (not in the repository).
package com.garvozo.ignition.gateway;

public class ContextStartup {
}

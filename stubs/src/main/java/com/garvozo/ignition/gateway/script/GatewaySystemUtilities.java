// Stand-in for the host platform's com.garvozo.ignition.gateway.script.GatewaySystemUtilities (not in the repository).
package com.garvozo.ignition.gateway.script;

public class GatewaySystemUtilities {
}

// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

public class GatewayConnectionManager {
}

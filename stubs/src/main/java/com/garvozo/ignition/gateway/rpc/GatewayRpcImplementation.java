// Stand-in for the host platform's com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation (not in the repository).
package com.garvozo.ignition.gateway.rpc;

public class GatewayRpcImplementation {
}

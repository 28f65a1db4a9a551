// Stand-in for the host platform's com.garvozo.ignition.gateway.rpc.RpcDelegate (not in the repository).
package com.garvozo.ignition.gateway.rpc;

public class RpcDelegate {
}

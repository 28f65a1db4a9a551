// Stand-in for the host platform's com.garvozo.ignition.common.rpc.RpcInterface (not in the repository).
package com.garvozo.ignition.common.rpc;

public @interface RpcInterface {
}

// Stand-in for the host platform's com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer (not in the repository).
package com.garvozo.ignition.common.rpc.proto;

public class ProtoRpcSerializer {
}

// Stand-in for the host platform's com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer (not in the repository).
package com.garvozo.ignition.common.rpc.proto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;


/** Turns RPC arguments and results into JSON text and back with the Gson it is built with. */
public class ProtoRpcSerializer {

    private final Gson gson;

    private ProtoRpcSerializer(Gson gson) {
        this.gson = gson;
    }

    public static Builder newBuilder(GsonBuilder gsonBuilder) {
        return new Builder(gsonBuilder);
    }

    public static class Builder {
        private final GsonBuilder gsonBuilder;

        private Builder(GsonBuilder gsonBuilder) {
            this.gsonBuilder = gsonBuilder;
        }

        public ProtoRpcSerializer build() {
            return new ProtoRpcSerializer(gsonBuilder.create());
        }
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer (not in the repository).
package com.garvozo.ignition.common.rpc.proto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/** Turns RPC arguments and results into JSON text and back with the Gson it is built with. */
public class ProtoRpcSerializer {

    private final Gson gson;

    private ProtoRpcSerializer(Gson gson) {
        this.gson = gson;
    }

    public static Builder newBuilder(GsonBuilder gsonBuilder) {
        return new Builder(gsonBuilder);
    }

    public String toJson(Object value, Type type) {
        return gson.toJson(value, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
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

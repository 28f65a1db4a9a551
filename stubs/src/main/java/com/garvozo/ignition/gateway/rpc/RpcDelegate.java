// Stand-in for the host platform's com.garvozo.ignition.gateway.rpc.RpcDelegate (not in the repository).
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.concurrent.Callable;

/**
 * The RPC call being served on this thread: the host sets it around each call to a module's RPC handler, so
 * the handler can read the caller's session and the gateway.
 */
public class RpcDelegate {

    private static final ThreadLocal<RpcRequest> CURRENT = new ThreadLocal<>();

    /** Serves one call with the given request as the current one. */
    public static <T> T call(RpcRequest request, Callable<T> handler) throws Exception {
        RpcRequest previous = CURRENT.get();
        CURRENT.set(request);
        try {
            return handler.call();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** The current call; throws when no RPC call is being served on this thread. */
    public static RpcRequest getRequest() {
        RpcRequest request = CURRENT.get();
        if (request == null) {
            throw new IllegalStateException("No RPC call is being served on this thread");
        }
        return request;
    }

    /** The calling client's session. */
    public static ClientReqSession session() {
        return getRequest().getSession();
    }

    /** The name of the project the calling client (e.g. a designer) has open. */
    public static String projectName() {
        return (String) session().getAttribute("projectName");
    }

    /** One RPC call: the gateway serving it and the caller's session. */
    public static class RpcRequest {
        private final GatewayContext gatewayContext;
        private final ClientReqSession session;

        public RpcRequest(GatewayContext gatewayContext, ClientReqSession session) {
            this.gatewayContext = gatewayContext;
            this.session = session;
        }

        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        public ClientReqSession getSession() {
            return session;
        }
    }
}

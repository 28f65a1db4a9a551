// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** Hands out RPC proxies; a call goes to the handler the gateway connection registered for the module. */
public class ModuleRPCFactory {

    public static <T> T create(String moduleId, Class<T> rpcInterface) {
        Object proxy = Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[] {rpcInterface},
            (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return self == args[0];
                        case "hashCode":
                            return System.identityHashCode(self);
                        default:
                            return "RPC proxy " + moduleId + "/" + rpcInterface.getSimpleName();
                    }
                }
                Object handler = GatewayConnectionManager.getInstance().getRpcHandler(moduleId);
                if (handler == null) {
                    throw new IllegalStateException("No gateway connection for module " + moduleId);
                }
                try {
                    return method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        return rpcInterface.cast(proxy);
    }
}

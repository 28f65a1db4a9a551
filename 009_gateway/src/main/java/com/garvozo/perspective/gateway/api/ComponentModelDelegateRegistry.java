/*
 * Maps component type strings to delegate factories, which can be registered, looked up as an
 * Optional and removed.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.gateway.GatewayHook;

import java.util.Optional;

import javax.annotation.Nonnull;

public interface ComponentModelDelegateRegistry {

    /**
     * Reaches the registry through the GatewayHook that belongs to the given GatewayContext.
     */
    static ComponentModelDelegateRegistry get(GatewayContext context) {
        return GatewayHook.get(context).getComponentModelDelegateRegistry();
    }

    void register(String type, ComponentModelDelegateFactory factory);

    Optional<ComponentModelDelegateFactory> find(@Nonnull String type);

    void remove(String type);

}

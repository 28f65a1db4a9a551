// Stand-in for the host platform's com.garvozo.ignition.gateway.model.GatewayModule (not in the repository).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.modules.ModuleInfo;

/**
 * An installed module: its description, its hook and its state.
 */
public class GatewayModule {

    private final String id;
    private final ModuleInfo info;
    private final AbstractGatewayModuleHook hook;
    private volatile ModuleState state;

    public GatewayModule(String id, ModuleInfo info, AbstractGatewayModuleHook hook, ModuleState state) {
        this.id = id;
        this.info = info;
        this.hook = hook;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public ModuleInfo getInfo() {
        return info;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }

    public ModuleState getState() {
        return state;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.model.ModuleObserver (not in the repository).
package com.garvozo.ignition.gateway.model;

public interface ModuleObserver {

    void moduleAdded(GatewayModule module);

    void moduleStarted(GatewayModule module);

    void moduleStopped(GatewayModule module);

    void moduleRemoved(GatewayModule module);
}

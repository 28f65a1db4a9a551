/*
 * Carries the list of gateway modules given at construction, exposed as a final field.
 */
package com.garvozo.perspective.gateway.event;

import com.garvozo.ignition.gateway.model.GatewayModule;

import java.util.List;

public class ModulesChangeEvent {
    public final List<GatewayModule> modules;

    public ModulesChangeEvent(List<GatewayModule> modules) {
        this.modules = modules;
    }
}

/*
 * Holds the enabled extension-function scripts of one component, keyed by function name. setConfig
 * looks up the component type's descriptors in the session's component registry and keeps only the
 * enabled configured functions whose names match a descriptor. It builds one ExtensionFunctionImpl
 * for each of those. find returns a function by name, and the lifecycle startup and shutdown are
 * forwarded to every built function. setConfig and find are synchronized on the collection.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;
import com.garvozo.perspective.common.config.ScriptConfig;
import com.garvozo.perspective.gateway.api.ExtensionFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

class ExtensionFunctionCollection extends AbstractLifecycle {

    private final ComponentModel component;
    private final String componentType;
    private Map<String, ExtensionFunctionImpl> extensionFunctions;

    ExtensionFunctionCollection(ComponentModel component, ComponentConfig config) {
        this.component = component;
        // The type is captured once from the constructor's config, so later setConfig calls still
        // resolve descriptors for this same component type.
        this.componentType = config.type;
        setConfig(config.scripts);
    }

    public synchronized void setConfig(ScriptConfig scripts) {
        // An unregistered component type yields an empty descriptor list, which leads to an empty
        // map below.
        Collection<ExtensionFunctionDescriptor> descriptors = component.getSession()
            .getPerspectiveContext()
            .getComponentRegistry()
            .find(componentType)
            .map(ComponentDescriptor::extensionFunctions)
            .orElse(Collections.emptyList());

        List<ExtensionFunctionConfig> configuredList = Collections.emptyList();
        // A null ScriptConfig or a null function list leaves the configured list empty; disabled
        // entries are filtered out.
        if (scripts != null && scripts.extensionFunctions != null) {
            configuredList = scripts.extensionFunctions.stream()
                .filter(c -> c.enabled)
                .collect(Collectors.toList());
        }

        // When either side is empty no functions are built, and find then always returns an empty
        // Optional.
        if (descriptors.isEmpty() || configuredList.isEmpty()) {
            // Use the empty collection so we don't have to continue to check for null.
            extensionFunctions = Collections.emptyMap();
        } else {
            HashMap<String, ExtensionFunctionImpl> functions = new HashMap<>();

            // set all the scripts in the config into a map for easier processing
            Map<String, ExtensionFunctionConfig> configMap = new HashMap<>();
            // When two enabled configs share a name, the later one in the list replaces the
            // earlier one.
            for (ExtensionFunctionConfig c : configuredList) {
                configMap.put(c.name, c);
            }

            // create a functional model for all the ExtensionFunctionConfigs
            for (ExtensionFunctionDescriptor descriptor : descriptors) {
                ExtensionFunctionConfig configured = configMap.get(descriptor.getName());
                if (configured != null) {
                    functions.put(
                        descriptor.getName(),
                        new ExtensionFunctionImpl(component, descriptor, configured)
                    );
                }
            }

            // The whole map is swapped in one assignment rather than edited in place.
            extensionFunctions = functions;
        }
    }

    /**
     * The map is never null once the constructor has run, so an unknown name simply gives an empty
     * Optional.
     */
    public synchronized Optional<ExtensionFunction> find(String name) {
        return Optional.ofNullable(extensionFunctions.get(name));
    }

    @Override
    protected void onStartup() {
        extensionFunctions.values().forEach(ExtensionFunctionImpl::startup);
    }

    @Override
    protected void onShutdown() {
        extensionFunctions.values().forEach(ExtensionFunctionImpl::shutdown);
    }

}

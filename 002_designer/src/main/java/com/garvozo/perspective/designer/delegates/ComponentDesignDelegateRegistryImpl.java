/*
 * Maps component type ids to the delegates that build their designer editors. The constructor
 * registers the built-in container delegates, giving each of the two flex type ids its own
 * FlexContainerDesignDelegate instance. register, remove and find then all act on the same
 * HashMap.
 */
package com.garvozo.perspective.designer.delegates;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ComponentDesignDelegateRegistryImpl implements ComponentDesignDelegateRegistry {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("perspective.ComponentDesignDelegateRegistry");

    private final Map<String, ComponentDesignDelegate> delegates = new HashMap<>();

    public ComponentDesignDelegateRegistryImpl() {
        register("ia.container.column", new ColumnContainerDesignDelegate());
        register("ia.container.coord", new CoordinateContainerDesignDelegate());
        register("ia.container.breakpt", new BreakpointContainerDesignDelegate());
        register("ia.container.flex", new FlexContainerDesignDelegate());
        register("ia.display.flex-repeater", new FlexContainerDesignDelegate());
    }

    @Override
    public void register(String componentTypeId, ComponentDesignDelegate delegate) {
        // A second register for the same id replaces the earlier delegate.
        delegates.put(componentTypeId, delegate);
    }

    @Override
    public void remove(String componentTypeId) {
        delegates.remove(componentTypeId);
    }

    @Override
    public Optional<ComponentDesignDelegate> find(String typeId) {
        LOG.debugf("Searching for delegate for component type %s", typeId);
        return Optional.ofNullable(delegates.get(typeId));
    }
}

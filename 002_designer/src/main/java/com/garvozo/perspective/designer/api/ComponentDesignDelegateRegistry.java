package com.garvozo.perspective.designer.api;

import java.util.Optional;

/**
 * Registry of component design delegates, keyed by component type id; reached through the designer
 * hook or PerspectiveDesignerInterface.
 */
public interface ComponentDesignDelegateRegistry {

    /**
     * Registers a delegate for a component type, replacing any delegate already registered for it.
     *
     * @param componentTypeId the component type id, e.g. "ia.container.flex"
     * @param delegate        the delegate to register
     */
    void register(String componentTypeId, ComponentDesignDelegate delegate);

    /**
     * Removes the delegate registered for a component type, if any.
     */
    void remove(String componentTypeId);

    /**
     * The delegate registered for a component type, or empty if there is none.
     */
    Optional<ComponentDesignDelegate> find(String typeId);

}

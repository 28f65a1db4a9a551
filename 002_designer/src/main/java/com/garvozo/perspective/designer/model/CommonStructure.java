package com.garvozo.perspective.designer.model;

/**
 * Base class for view and component structures.
 * Contains all properties always included in the JSON structure.
 */
public abstract class CommonStructure {

    /** Whether this component has any property bindings. */
    public boolean hasBindings;

    /** Whether this component has any property change scripts. */
    public boolean hasPropertyChangeScripts;

    /** Whether this component has any event scripts. */
    public boolean hasEvents;
}

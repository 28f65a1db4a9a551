package com.garvozo.perspective.common.messages.property;

import com.garvozo.perspective.common.api.PropertyType;

import java.util.List;

/**
 * Base for messages that change one property scope on one or more components at once; subclasses
 * add the path and value details.
 */
public abstract class ComponentsPropertyChange {
    // List of index paths to the components whose property should be changed
    // ( a listener message may be generated for a single component, or a group
    // as a result of many actions
    public List<String> componentIndexPaths;

    // The property scope that should be modified
    public PropertyType scope;
}

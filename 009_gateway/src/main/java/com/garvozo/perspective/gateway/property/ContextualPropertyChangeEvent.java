/*
 * Carries a property tree change event built from an existing PropertyTreeChangeEvent, plus the
 * view instance, component id and property scope it belongs to, so a listener can tell which view
 * and component the change came from.
 */
package com.garvozo.perspective.gateway.property;

import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.api.ViewInstanceId;

public class ContextualPropertyChangeEvent extends PropertyTreeChangeEvent {
    public final ViewInstanceId viewId;
    public final String componentId;
    public final PropertyType propertyType;

    public ContextualPropertyChangeEvent(ViewInstanceId viewId, String componentId, PropertyType propertyType, PropertyTreeChangeEvent event) {
        super(event);
        this.viewId = viewId;
        this.componentId = componentId;
        this.propertyType = propertyType;
    }
}

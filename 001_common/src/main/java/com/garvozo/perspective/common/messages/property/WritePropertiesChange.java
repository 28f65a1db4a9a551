package com.garvozo.perspective.common.messages.property;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.api.PropertyType;

/**
 * Unlike the other changes, this carries no component paths and holds the values as a parsed
 * JsonElement rather than a string.
 */
public class WritePropertiesChange {

    // JSON data describing property values at moment in time
    public JsonElement properties;

    // The property scope that should be modified
    public PropertyType scope;

    public WritePropertiesChange(JsonElement properties, PropertyType scope) {
        this.properties = properties;
        this.scope = scope;
    }
}

/*
 * Exposes a component's props and designer-state JSON as a changeable bridge, with calls to
 * replace the designer state and to write one prop key.
 */
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.Changeable;

public interface DesignerComponentStoreBridge extends Changeable {

    JsonObject getProps();

    JsonObject getDesignerState();

    void updateDesignerState(JsonElement value);

    void writeToProps(String key, JsonElement value);

}

/*
 * Pairs two JsonObjects, props and designerState, into one event value whose final fields are set
 * once by the constructor.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.ignition.common.gson.JsonObject;

public final class DeepSelectionUpdateEvent {

    public final JsonObject props;
    public final JsonObject designerState;

    public DeepSelectionUpdateEvent(JsonObject props, JsonObject designerState) {
        this.props = props;
        this.designerState = designerState;
    }
}

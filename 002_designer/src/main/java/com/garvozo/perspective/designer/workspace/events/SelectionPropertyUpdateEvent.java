/*
 * Pairs a root view path string with a JsonObject of changes, giving subscribers both in one
 * final-field event.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.ignition.common.gson.JsonObject;

public final class SelectionPropertyUpdateEvent {

    public final String rootViewPath;
    public final JsonObject changes;

    public SelectionPropertyUpdateEvent(String rootViewPath, JsonObject changes) {
        this.rootViewPath = rootViewPath;
        this.changes = changes;
    }
}

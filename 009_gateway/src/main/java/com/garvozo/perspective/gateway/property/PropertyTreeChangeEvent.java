/*
 * Carries one property-tree change as public final fields: the path that changed, the path a
 * listener watches, the new JSON, its origin, the source object and whether syncing is allowed.
 * The stored read function resolves a path to its current value on demand. readCausalValue applies
 * it to the changed path, and readValue applies it to the listened path.
 */
package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.property.Origin;

import java.util.function.Function;

public class PropertyTreeChangeEvent {

    public final JsonPath path;
    public final JsonPath listeningPath;
    public final JsonElement json;
    public final Origin origin;
    public final Function<JsonPath, QualifiedValue> readFunction;
    public final Object source;
    public final boolean allowSync;

    public PropertyTreeChangeEvent(
        JsonPath path,
        JsonPath listeningPath,
        JsonElement json,
        Origin origin,
        Function<JsonPath, QualifiedValue> readFunction,
        Object source,
        boolean allowSync)
    {
        this.path = path;
        this.listeningPath = listeningPath;
        this.json = json;
        this.origin = origin;
        this.readFunction = readFunction;
        this.source = source;
        this.allowSync = allowSync;
    }

    /**
     * Copies references only, so the copy shares the same JsonElement, function and source object
     * as the original.
     */
    public PropertyTreeChangeEvent(PropertyTreeChangeEvent copy) {
        this(
            copy.path,
            copy.listeningPath,
            copy.json,
            copy.origin,
            copy.readFunction,
            copy.source,
            copy.allowSync);
    }

    public QualifiedValue readCausalValue() {
        return readFunction.apply(path);
    }

    public QualifiedValue readValue() {
        return readFunction.apply(listeningPath);
    }
}

/*
 * One side of a mapping, or the fallback. startup may return an initial value, and later changes
 * are delivered to the listener.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Optional;
import java.util.function.Consumer;

public interface MappingElement {
    Optional<QualifiedValue> startup(Consumer<QualifiedValue> listener);
    void shutdown();
}

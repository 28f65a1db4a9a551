/*
 * Supplies a fixed mapping output: startup returns the constant wrapped in a BasicQualifiedValue
 * and never calls the listener, so the value never changes, and shutdown has nothing to release.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Optional;
import java.util.function.Consumer;

public class StaticValueMappingElement implements MappingElement {
    private final Object value;

    StaticValueMappingElement(Object value) {
        this.value = value;
    }

    @Override
    public Optional<QualifiedValue> startup(Consumer<QualifiedValue> listener) {
        return Optional.of(new BasicQualifiedValue(value));
    }

    @Override
    public void shutdown() {
        // noop
    }
}

/*
 * Contract for a binding that drives a target property: its owner starts and shuts it down, it may
 * list the properties it reads, it may be bidirectional and receive writes made to its target, and
 * it reacts to a user refresh. The constants are shared values with a null value and a quality
 * code for not found, bad path syntax, bad configuration and initial state.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Collection;
import java.util.Collections;

public interface Binding {

    String BIDIRECTIONAL_KEY = "bidirectional";

    String MDC_BINDING_TARGET = "target";

    QualifiedValue NOT_FOUND = new ImmutableQualifiedValue(null, QualityCode.Bad_NotFound);

    QualifiedValue BAD_REF = new ImmutableQualifiedValue(null, QualityCode.Error_InvalidPathSyntax);

    QualifiedValue BAD_CONFIG = new ImmutableQualifiedValue(null, QualityCode.Error_Configuration);

    QualifiedValue INITIAL_VALUE = new ImmutableQualifiedValue(null, QualityCode.Uncertain_InitialValue);

    /**
     * The properties this binding reads; the view orders binding startup by them.
     */
    default Collection<PropertyReference> resolveReferences() {
        return Collections.emptyList();
    }

    void startup();

    void shutdown();

    /**
     * Defaults to false; a binding that returns true would also override onTargetUpdated, which
     * does nothing by default.
     */
    default boolean isBidirectional() {
        return false;
    }

    default void onTargetUpdated(PropertyTreeChangeEvent propertyChangeEvent) {
    }

    void onUserRefresh();

}

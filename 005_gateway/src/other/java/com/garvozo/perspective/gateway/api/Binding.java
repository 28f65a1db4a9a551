package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Collection;
import java.util.Collections;

/**
 * An instance of a resource binding which is tied to a component's property, and is responsible for
 * managing the update of the value "source" as needed.
 *
 * <p>
 * Instances of bindings are created by registered {@link BindingFactory BindingFactories}
 * based on the types specified in a {@link com.garvozo.perspective.common.config.BindingConfig BindingConfig}.
 */
public interface Binding {

    /** A value whose quality indicates the resource doesn't exist in the current mode. */
    QualifiedValue NOT_FOUND = new ImmutableQualifiedValue(null, QualityCode.Bad_NotFound);

    /** A value that has a quality that indicates the configured reference/path/other is malformed in some way. */
    QualifiedValue BAD_REF = new ImmutableQualifiedValue(null, QualityCode.Error_InvalidPathSyntax);

    /** A general error indicating something wasn't configured correctly. */
    QualifiedValue BAD_CONFIG = new ImmutableQualifiedValue(null, QualityCode.Error_Configuration);

    /** An initial value, to indicate a value is not actually ready that needs to be handled differently than null. */
    QualifiedValue INITIAL_VALUE = new ImmutableQualifiedValue(null, QualityCode.Uncertain_InitialValue);

    /** A value whose quality indicates that a timeout expired before a value was available. */
    QualifiedValue TIMEOUT = new ImmutableQualifiedValue(null, QualityCode.Error_TimeoutExpired);

    /**
     * Configuration key naming the bidirectional flag; pairs with isBidirectional, which defaults
     * to false.
     */
    String BIDIRECTIONAL_KEY = "bidirectional";

    /**
     * Configuration key naming the coalesce flag; pairs with shouldCoalesce, which defaults to
     * false.
     */
    String COALESCE_KEY = "coalesce";

    /**
     * Key under which the binding's target is placed in the logging MDC.
     */
    String MDC_BINDING_TARGET = "target";

    /**
     * Returns the set of PropertyReferences that corresponds to the property that are depended on by this binding.
     * Used for discovering paths that are re-published inside a binding.
     * <p>
     * This implementation returns an empty collection because most bindings are not dependent on properties.
     */
    default Collection<PropertyReference> resolveReferences() {
        // An empty list means the binding is never notified through onTargetUpdated; override when
        // a binding reads other properties.
        return Collections.emptyList();
    }

    //
    // Lifecycle methods
    //

    /**
     * Perform basic initialization. (including subscribing to data changes, re-publishing any
     * cached {@link QualifiedValue}s, etc.)
     * <p>
     * Things that require {@link BindingContext} access should be done here.
     * */
    void startup();

    /**
     * Perform cleanup and shutdown. Unsubscribe from data changes, etc.
     * <p>
     * Do not access {@link BindingContext} here; A Binding should not maintain references when
     * it is not running. The job of a Binding is to publish data to a property, not own it.
     */
    void shutdown();

    /**
     * Default is one-way: the binding only publishes to its property and never receives writes
     * back from it.
     */
    default boolean isBidirectional() {
        return false;
    }

    /**
     * Default false, so each produced value is handled on its own rather than merged with pending
     * ones.
     */
    default boolean shouldCoalesce() {
        return false;
    }

    /**
     * Called on a binding when the state of one of its resolved references in the project tree has changed.
     */
    default void onTargetUpdated(PropertyTreeChangeEvent propertyChangeEvent) {}

    /**
     * Called on a binding when the user who owns the containing session requests a refresh.
     * If the binding is not actively watching for changes in its inputs -- or is otherwise out of date
     * with what is most recently emitted over push channels -- it should refresh itself.
     */
    void onUserRefresh();
}

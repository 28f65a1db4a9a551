/*
 * Connects one binding to one property of a perspective element. The constructor hands the
 * session's binding registry, the binding config, the element and the target key to the base
 * harness, and newFactory wraps that constructor for BindingCollection. The two overrides let the
 * base class listen to the target property tree and write into it. It listens only for browser,
 * script and binding-writeback origins but writes with the Binding origin, so its own writes are
 * not among the origins it subscribes to.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.BindingRegistryImpl;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.EnumSet;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ElementBindingHarness extends AbstractBindingHarness {

    public ElementBindingHarness(
        PerspectiveElement targetComponent,
        PropertyKey target,
        BindingConfig config
    ) {
        // The registry from the context is cast to BindingRegistryImpl, so any other registry type
        // fails here with a ClassCastException.
        super(
            (BindingRegistryImpl) targetComponent.getSession().getPerspectiveContext().getBindingRegistry(),
            config,
            targetComponent,
            target
        );
    }

    public static BindingCollection.BindingHarnessMaker newFactory(PerspectiveElement targetComponent) {
        // Each call of the returned maker builds a new harness bound to the same element, with the
        // target key and config supplied by the caller.
        return (target, config) -> new ElementBindingHarness(targetComponent, target, config);
    }


    @Override
    public String toString() {
        return String.format("%s on %s", typeCode, targetProperty);
    }

    @Nullable
    @Override
    protected Runnable subscribeToTarget(Consumer<PropertyTreeChangeEvent> callback) {
        // The scope on the target key selects which of the element's property trees holds the
        // path.
        PropertyTree props = targetComponent.getPropertyTreeOf(targetProperty.scope);
        if (props != null) {
            // The subscription is made now, and the returned Runnable is that subscription's
            // unsubscribe, which the base class can call later to stop the callback.
            return props
                .subscribe(
                    targetProperty.path,
                    EnumSet.of(Origin.Browser, Origin.Script, Origin.BindingWriteback),
                    callback,
                    false
                ) ::unsubscribe;
        } else {
            // A missing tree is only logged, and the null return means there is no subscription to
            // undo.
            targetComponent.getLogger().warnf("Unable to find properties of scope '%s'", targetProperty.scope);
            return null;
        }
    }


    @Override
    protected void writeToTarget(QualifiedValue value) {
        // When the scope has no property tree, the value is dropped without a log entry.
        PropertyTree propTree = targetComponent.getPropertyTreeOf(targetProperty.scope);
        if (propTree != null) {
            targetComponent.getLogger().tracef("%s writing %s=\"%s\"", typeCode, targetProperty, value);
            // The harness passes itself as the last argument, alongside the Binding origin.
            propTree.write(targetProperty.path, value, Origin.Binding, this);
        }
    }
}

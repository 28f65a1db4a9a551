package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import javax.annotation.Nonnull;

/**
 * Base for bindings driven by their target property; lifecycle methods come from AbstractLifecycle
 * and target updates are forwarded as a single read value.
 */
public abstract class AbstractBinding extends AbstractLifecycle implements Binding {

    protected final BindingContext bindingContext;


    protected AbstractBinding(@Nonnull BindingContext bindingContext) {
        this.bindingContext = bindingContext;
    }

    @Override
    public void onTargetUpdated(PropertyTreeChangeEvent propertyChangeEvent) {
        // The event is reduced to its current value, so subclasses see only the effective value
        // and not what changed.
        onTargetPropertyChanged(propertyChangeEvent.readValue());
    }

    /**
     * In most cases override this method, as it allows you to access the effective value of the target property.
     *
     * @param newValue the current value, quality, and timestamp of the target property.
     */
    protected void onTargetPropertyChanged(QualifiedValue newValue) {
    }
}

/*
 * Expression node that mirrors one property of a Perspective element: it creates a property
 * reference at construction, reads the property's value on startup, and caches each changed value
 * so execute only returns the latest cache. Each change is pushed to the update listener, with the
 * event source attached when that listener monitors source stacks.
 */
package com.garvozo.perspective.gateway.expression;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import javax.annotation.Nonnull;

public class BoundPropertyExpression extends AbstractExpression {

    private final PropertyReference propReference;

    /**
     * Starts as an empty qualified value until startup or the first change event fills it.
     */
    private QualifiedValue value = new BasicQualifiedValue();

    public BoundPropertyExpression(PerspectiveElement component, String path) {
        propReference = component.createPropertyReference(path, this::onPropertyChange, Origin.ANY);
    }

    private void onPropertyChange(PropertyTreeChangeEvent propertyChangeEvent) {
        value = propertyChangeEvent.readValue();
        // A listener that tracks sources gets a one-element list holding the change event's
        // source; any other listener is only told that something changed.
        if( updateListener instanceof ExpressionSourceStackMonitor ) {
            ImmutableList<Object> sourceStack = ImmutableList.of(propertyChangeEvent.source);
            ((ExpressionSourceStackMonitor)updateListener).childInteractionUpdated(sourceStack);
        } else {
            updateListener.childInteractionUpdated();
        }
    }

    @Override
    @Nonnull
    public QualifiedValue execute() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return QualifiedValue.class;
    }

    @Override
    public String getOpName() {
        return String.format("PROPERTY_REFERENCE: view: %s, %s=%s", propReference.getView().getId(), propReference.getRawPath(), value.toString());
    }

    @Override
    public void startup() {
        propReference.startup();
        if( propReference.isParsed() ) {
            // Only a parsed reference is read, and an empty read keeps the current value.
            value = propReference.read().orElse(value);
        }
    }

    @Override
    public void shutdown() {
        propReference.shutdown();
    }

    public PropertyReference getPropertyReference() {
        return propReference;
    }
}

/*
 * Expression function property(path) that reads another property of the binding's target element
 * by path. Execute runs on the session queue, keeps one property reference that is recreated only
 * when the path argument changes, and maps unparsed, unresolved or self-referencing paths to error
 * qualities. Property changes notify the update listener set by connect, and shutdown releases the
 * reference on the session queue.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class PropertyFunction extends AbstractFunction {

    private final BindingContext context;
    @Nullable
    private PropertyReference reference = null;
    @Nullable
    private InteractionListener updateListener;

    PropertyFunction(BindingContext context) {
        this.context = context;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        QualifiedValue pathQV = args[0].execute();
        String path = TypeUtilities.toString(pathQV.getValue());

        try {
            // The work runs on the session queue and the caller blocks on get for the result, so
            // the reference is only created, replaced or read inside queue tasks.
            return context.getSession().queue().runOrSubmit((FragileSupplier<QualifiedValue>) () -> {

                // A new path, such as switching from a to b, shuts down the old reference before a
                // new one is made, so only one subscription is held at a time.
                if (reference != null && !reference.getRawPath().equals(path)) {
                    reference.shutdown();
                    reference = null;
                }

                if (reference == null) {
                    reference = context.getTargetElement().createPropertyReference(path, this::onPropertyChange, Origin.ANY);
                    reference.startup();
                }

                // Checks run in order: a parse failure gives BAD_REF, a missing target gives
                // NOT_FOUND, binding a property to itself gives BAD_CONFIG, and otherwise the
                // current value is returned, or NOT_FOUND when the read is empty.
                if (!reference.isParsed()) {
                    return Binding.BAD_REF.derive(String.format("Invalid property reference: \"%s\"", reference.getRawPath()));
                } else if (!reference.isResolved()) {
                    return Binding.NOT_FOUND.derive(String.format("Property reference not found: \"%s\"", reference.getRawPath()));
                } else if (reference.isPropertySelfReference(context.getTargetProperty())) {
                    return Binding.BAD_CONFIG.derive(String.format("Invalid property function configuration: Cannot bind property \"%s\" to itself.", reference.getRawPath()));
                } else {
                    return reference.read().orElse(Binding.NOT_FOUND);
                }
            }).get();

        } catch (InterruptedException e) {
            return Binding.BAD_CONFIG.derive(e.getMessage());
        } catch (ExecutionException e) {
            // A failure inside the queued task is reported as BAD_CONFIG with the underlying
            // cause's message.
            return Binding.BAD_CONFIG.derive(e.getCause().getMessage());
        }
    }

    @Override
    public void disconnect() {
        updateListener = null;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Release is queued like the work in execute, so the reference is cleared on the same
        // queue that creates it.
        context.getSession().queue().submit(() -> {
            if (reference != null) {
                reference.shutdown();
                reference = null;
            }
        });
    }

    private void onPropertyChange(PropertyTreeChangeEvent ignored) {
        // After disconnect the listener is null and change events are dropped.
        if (updateListener != null) {
            updateListener.childInteractionUpdated();
        }
    }

    @Override
    protected String getFunctionDisplayName() {
        return "property";
    }

    @Override
    protected boolean validateNumArgs(int num) {
        // Exactly one argument, the path, is accepted.
        return num == 1;
    }

    @Override
    public String getArgDocString() {
        return "path";
    }
}

/*
 * Implements the one-argument expression function property(path), which reads a property of the
 * binding's target element by path. execute evaluates the path and then, on the session queue,
 * creates or reuses a PropertyReference. It reports an unparsed, unresolved or self-referencing
 * path as a quality code and blocks up to 30 seconds for the result. Changes to the referenced
 * property notify the InteractionListener given to connect so that the expression is evaluated
 * again. disconnect stops those notifications, and shutdown releases the reference on the queue.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

public class PropertyFunction extends AbstractFunction {

    private final BindingContext context;

    /**
     * Created, replaced and shut down only inside session-queue tasks.
     */
    private @Nullable PropertyReference reference = null;
    private @Nullable InteractionListener updateListener;

    PropertyFunction(BindingContext context) {
        this.context = context;
    }

    @Override
    public void connect(CommonContext commonContext, InteractionListener interactionListener) {
        this.updateListener = interactionListener;
    }

    @Override
    public QualifiedValue execute(Expression[] expressions) throws ExpressionException {
        QualifiedValue pathQV = expressions[0].execute();
        // The path is evaluated again on every execution, so it can be dynamic.
        String path = TypeUtilities.toString(pathQV.getValue());

        try {
            return context.getSession().queue().runOrSubmit((FragileSupplier<QualifiedValue>) () -> {
                // When the path changes, for example from "a/b" to "a/c", the old reference is
                // shut down and a new one is built for the new path.
                if (reference != null && !reference.getRawPath().equals(path)) {
                    reference.shutdown();
                    reference = null;
                }

                if (reference == null) {
                    reference = context.getTargetElement().createPropertyReference(path, this::onPropertyChange, Origin.ANY);
                    reference.resolveReference();
                    reference.startup();
                }

                // The checks go from parse to resolution to self-reference, so each result names
                // the earliest failure.
                if (!reference.isParsed()) {
                    return Binding.BAD_REF.derive(String.format("Invalid property reference: \"%s\"", reference.getRawPath()));
                }

                if (!reference.isResolved()) {
                    return Binding.NOT_FOUND.derive(String.format("Property reference not found: \"%s\"", reference.getRawPath()));
                }

                // A property bound to itself is treated as a configuration error
                if (reference.isPropertySelfReference(context.getTargetProperty())) {
                    return Binding.BAD_CONFIG.derive(String.format(
                        "Invalid property function configuration: Cannot bind property \"%s\" to itself.",
                        reference.getRawPath())
                    );
                }

                // An empty read is reported as NOT_FOUND.
                return reference.read().orElse(Binding.NOT_FOUND);
            }).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was thrown.
            Thread.currentThread().interrupt();
            return Binding.TIMEOUT.derive(e.getMessage());
        } catch (ExecutionException e) {
            // Exceptions thrown inside the queued task arrive wrapped; the cause's message is
            // reported with BAD_CONFIG quality.
            Throwable cause = e.getCause();
            return Binding.BAD_CONFIG.derive(cause != null ? cause.getMessage() : e.getMessage());
        } catch (TimeoutException e) {
            return Binding.TIMEOUT.derive("Property reference evaluation timed out.");
        }
    }

    @Override
    public void disconnect() {
        this.updateListener = null;
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Queued rather than done directly, so the reference is touched only on the session queue,
        // in the same way as in execute.
        context.getSession().queue().submit(() -> {
            if (reference != null) {
                reference.shutdown();
                reference = null;
            }
        });
    }

    private void onPropertyChange(PropertyTreeChangeEvent event) {
        // Null after disconnect, so changes arriving after that are ignored.
        if (updateListener != null) {
            updateListener.childInteractionUpdated();
        }
    }

    @Override
    protected String getFunctionDisplayName() {
        return "property";
    }

    @Override
    protected boolean validateNumArgs(int i) {
        // Accepts exactly one argument, the path.
        return i == 1;
    }

    @Override
    public String getArgDocString() {
        return "path";
    }
}

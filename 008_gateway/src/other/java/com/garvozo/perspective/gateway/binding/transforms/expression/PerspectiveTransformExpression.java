/*
 * A binding expression in which the identifier "value" stands for the input being transformed.
 * create parses the source with a parse context that recognizes only that identifier and keeps the
 * context's references. It also keeps the context's onValueChanged as the consumer. execute passes
 * the input to that consumer, then evaluates, so each evaluation reads the value it was given.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.List;
import java.util.function.Consumer;

public class PerspectiveTransformExpression extends PerspectiveExpression {

    private final Consumer<QualifiedValue> updatedValueConsumer;

    public static PerspectiveTransformExpression create(BindingContext context, String source)
        throws ConfigurationException {

        try {
            ExpressionTransformParseContext parseContext = new ExpressionTransformParseContext(
                context,
                candidate -> "value".equals(candidate)
            );

            Expression expression;
            // The shared parser is used under a lock, so parses from different bindings never run
            // at once.
            synchronized (PARSER) {
                expression = PARSER.parse(source, parseContext);
            }

            return new PerspectiveTransformExpression(
                context,
                expression,
                parseContext.getReferences(),
                parseContext::onValueChanged
            );
        } catch (Exception e) {
            // Any failure while building the parse context or parsing is reported as a
            // ConfigurationException carrying the original message.
            throw new ConfigurationException("Invalid expression: " + e.getMessage(), e);
        }
    }

    private PerspectiveTransformExpression(
        BindingContext bindingContext,
        Expression expression,
        List<PropertyReference> references,
        Consumer<QualifiedValue> updatedValueConsumer
    ) {
        super(bindingContext, expression, references);

        this.updatedValueConsumer = updatedValueConsumer;
    }

    /**
     * Synchronized so that storing the input and evaluating happen as one step, keeping another
     * thread's input out of this evaluation.
     */
    public synchronized QualifiedValue execute(QualifiedValue input) throws ExpressionException {
        updatedValueConsumer.accept(input);
        return super.execute();
    }

}

/*
 * Parses a transform expression's source text and evaluates it against a supplied input value.
 * create builds the parse context with a predicate that binds only the exact path "value", parses
 * under the shared PARSER lock, and gives the new instance the context's onValueChanged as its
 * input consumer. execute pushes the input into that consumer before evaluating, so references to
 * "value" read the current input.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.function.Consumer;

public class PerspectiveTransformExpression extends PerspectiveExpression {

    private Consumer<QualifiedValue> updatedValueConsumer;

    public static PerspectiveTransformExpression create(BindingContext context, String source) throws ConfigurationException {
        try {
            ExpressionTransformParseContext parseContext = new ExpressionTransformParseContext(context,
                path -> "value".equals(path));


            Expression expression;
            // The parser instance is shared, so parsing is serialized on it.
            synchronized (PARSER) {
                expression = PARSER.parse(source, parseContext);
            }

            PerspectiveTransformExpression result = new PerspectiveTransformExpression(context, expression, parseContext::onValueChanged);
            result.references = parseContext.getPropertyReferences();
            return result;

        } catch (Exception e) {
            throw new ConfigurationException("Invalid expression: " + e.getMessage(), e);
        }
    }

    private PerspectiveTransformExpression(
        BindingContext bindingContext, Expression expression, Consumer<QualifiedValue> updatedValueConsumer
    ) {
        super(bindingContext, expression);
        this.updatedValueConsumer = updatedValueConsumer;
    }

    public synchronized QualifiedValue execute(QualifiedValue input) throws ExpressionException {
        // Synchronized so that pushing one input and evaluating it happen as one step; otherwise
        // two concurrent calls could each evaluate against the other's input.
        updatedValueConsumer.accept(input);
        return super.execute();
    }
}

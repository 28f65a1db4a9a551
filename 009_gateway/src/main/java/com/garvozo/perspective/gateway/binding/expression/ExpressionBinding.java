/*
 * Adapts a PerspectiveExpression to the Binding lifecycle. Startup starts the expression with the
 * binding's value listener and an error handler, shutdown stops it, and a user refresh asks the
 * expression to evaluate again. The error handler turns an ExpressionException into an
 * expression-evaluation-error quality value, carrying the exception message when there is one.
 */
package com.garvozo.perspective.gateway.binding.expression;

import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ExpressionBinding implements Binding {

    private static final LoggerEx LOG = LogUtil.getModuleLogger("perspective", "binding.expr");
    private final PerspectiveExpression expression;
    private final Consumer<QualifiedValue> expressionBindingListener;

    ExpressionBinding(
        @Nonnull PerspectiveExpression expression,
        @Nonnull Consumer<QualifiedValue> expressionBindingListener
    ) {
        this.expression = expression;
        this.expressionBindingListener = expressionBindingListener;
    }

    /**
     * Errors are logged only at trace level. A null or blank message yields the bare error value
     * rather than one derived with empty text.
     */
    private QualifiedValue onError(ExpressionException ex) {
        LOG.trace("Error executing expression.", ex);

        String message = ex.getMessage();
        if (StringUtils.isNotBlank(message)) {
            return QualifiedValue.EXPRESSION_EVAL_ERROR.derive(message);
        } else {
            return QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
        }
    }

    @Override
    public void startup() {
        LOG.trace("Starting up");
        // onError is passed as a method reference, so the expression decides when and how the
        // derived error value is used.
        expression.startup(expressionBindingListener, this::onError);
    }

    @Override
    public void shutdown() {
        LOG.trace("Shutting down");
        expression.shutdown();
    }

    @Override
    public void onUserRefresh() {
        // Evaluation is triggered directly on the running expression, without restarting it.
        expression.evaluateExpression();
    }
}

/*
 * Redirects references to the transform's input onto one mutable constant expression, while every
 * other reference resolves through the binding parse context. The expression parser calls
 * createBoundExpression for each reference it meets. Every path the predicate accepts gets the
 * same constant instance, so a value set through onValueChanged is what each such reference reads
 * on the next evaluation.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.expression.ExpressionBindingParseContext;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

public class ExpressionTransformParseContext extends ExpressionBindingParseContext {

    private final Predicate<String> isPathBound;
    private final PerspectiveConstantExpression constantExpression;

    ExpressionTransformParseContext(@Nonnull BindingContext context, @Nonnull Predicate<String> isPathBound) {
        super(context);
        this.isPathBound = isPathBound;
        constantExpression = new PerspectiveConstantExpression(QualifiedValue.INITIAL_VALUE.derive());
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        return isPathBound.test(path) ? constantExpression : super.createBoundExpression(path);
    }

    void onValueChanged(QualifiedValue qv) {
        // This must run before each evaluation. The constant's getters and setter synchronize on
        // the constant, so a value set on one thread is seen by an evaluation on another.
        constantExpression.setQv(new BasicQualifiedValue(qv));
    }

    private static class PerspectiveConstantExpression extends ConstantExpression {

        private QualifiedValue qv;

        PerspectiveConstantExpression(QualifiedValue qv) {
            this.qv = qv;
        }

        public synchronized Object getValue() {
            return qv.getValue();
        }

        public synchronized QualityCode getQuality() {
            return qv.getQuality();
        }

        @Nonnull
        public synchronized QualifiedValue execute() {
            return qv;
        }

        private synchronized void setQv(QualifiedValue qv) {
            this.qv = qv;
        }
    }
}

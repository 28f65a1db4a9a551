/*
 * Specializes the expression-driven value holder for QualifiedValue results: the lock, expression
 * and change callback go straight to the base class, and this subclass only decides which results
 * count as valid and how the held value is returned.
 */
package com.garvozo.perspective.gateway.driven;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.Optional;

import javax.annotation.Nonnull;

public class ExpressionDrivenQualifiedValue extends ExpressionDrivenValue<QualifiedValue> {
    public ExpressionDrivenQualifiedValue(
        @Nonnull Object lock,
        @Nonnull PerspectiveExpression expr,
        @Nonnull Runnable valueChangedCallback
    ) {
        super(lock, expr, valueChangedCallback);
    }

    /**
     * Rejects null and any value whose quality equals Uncertain_InitialValue; every other quality
     * passes, bad ones included.
     */
    @Override
    protected boolean isValidValue(QualifiedValue value) {
        // initial values are not considered valid
        return value != null && !QualityCode.Uncertain_InitialValue.equals(value.getQuality());
    }

    /**
     * Wraps the inherited value field, giving an empty Optional when it is null.
     */
    @Nonnull
    @Override
    protected Optional<QualifiedValue> getAndClearInternal() {
        return Optional.ofNullable(value);
    }
}

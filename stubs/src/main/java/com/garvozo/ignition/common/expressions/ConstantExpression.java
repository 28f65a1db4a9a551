// Stand-in for the host platform's com.garvozo.ignition.common.expressions.ConstantExpression (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

/** A literal value. */
public class ConstantExpression extends AbstractExpression {

    private final Object value;

    public ConstantExpression() {
        this(null);
    }

    public ConstantExpression(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public QualityCode getQuality() {
        return QualityCode.Good_Unspecified;
    }

    @Override
    public QualifiedValue execute() {
        return new BasicQualifiedValue(getValue(), getQuality());
    }

    @Override
    public Class<?> getType() {
        Object v = getValue();
        return v == null ? Object.class : v.getClass();
    }

    @Override
    public String getOpName() {
        return "CONSTANT: " + getValue();
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.model.values.QualifiedValue (not in the repository).
package com.garvozo.ignition.common.model.values;

import java.util.Date;

/**
 * A value with its quality and the time it was taken.
 */
public interface QualifiedValue {

    QualifiedValue NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
    QualifiedValue CONFIG_ERROR = new BasicQualifiedValue(null, QualityCode.Error_Configuration);
    QualifiedValue EXPRESSION_EVAL_ERROR = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
    QualifiedValue TRANSFORM_ERROR = new BasicQualifiedValue(null, QualityCode.Error);
    QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
    QualifiedValue UNKNOWN = new BasicQualifiedValue(null, QualityCode.Uncertain);

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    /** A copy with the same value and quality, stamped now. */
    default QualifiedValue derive() {
        return new BasicQualifiedValue(getValue(), getQuality(), new Date());
    }

    /** A copy stamped now whose quality carries the given diagnostic message. */
    default QualifiedValue derive(String diagnosticMessage) {
        return new BasicQualifiedValue(getValue(), getQuality().derive(diagnosticMessage), new Date());
    }

    /** A copy stamped now with another quality. */
    default QualifiedValue derive(QualityCode quality) {
        return new BasicQualifiedValue(getValue(), quality, new Date());
    }

    /** Same value (arrays compared by content) and quality; the timestamp only when asked. */
    default boolean equals(Object other, boolean includeTimestamp) {
        if (!(other instanceof QualifiedValue)) {
            return false;
        }
        QualifiedValue qv = (QualifiedValue) other;
        return java.util.Objects.deepEquals(getValue(), qv.getValue())
            && java.util.Objects.equals(getQuality(), qv.getQuality())
            && (!includeTimestamp || java.util.Objects.equals(getTimestamp(), qv.getTimestamp()));
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.model.values.BasicQualifiedValue (not in the repository).
package com.garvozo.ignition.common.model.values;

import java.util.Date;
import java.util.Objects;

public class BasicQualifiedValue implements QualifiedValue {

    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public BasicQualifiedValue() {
        this(null);
    }

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good_Unspecified);
    }

    /** A copy of another value's value, quality and timestamp; null (as in {@code new BasicQualifiedValue(null)}) is a null value. */
    public BasicQualifiedValue(QualifiedValue copy) {
        this(copy == null ? null : copy.getValue(), copy == null ? QualityCode.Good_Unspecified : copy.getQuality(),
            copy == null ? new Date() : copy.getTimestamp());
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    /** Value and quality; the timestamp is left out. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QualifiedValue)) {
            return false;
        }
        QualifiedValue other = (QualifiedValue) o;
        return Objects.deepEquals(value, other.getValue()) && Objects.equals(quality, other.getQuality());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality);
    }

    @Override
    public String toString() {
        return String.format("QV[%s, %s, %s]", value, quality, timestamp);
    }
}

/*
 * Holds a value together with a quality code and a timestamp, all fixed at construction. The
 * shorter constructors supply Good_Unspecified quality and the current time. equals compares
 * quality and value against any QualifiedValue and leaves the timestamp out unless told to include
 * it. hashCode uses the same two fields, so values that are equal produce the same hash.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;
import java.util.Objects;

public class ImmutableQualifiedValue implements QualifiedValue{
    private final Object value;
    private final QualityCode quality;
    private final Date timestamp;

    public ImmutableQualifiedValue(Object value) {
        this(value, QualityCode.Good_Unspecified);
    }

    public ImmutableQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    public ImmutableQualifiedValue(Object value, QualityCode quality, Date timestamp) {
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

    public @Override boolean equals(Object other){
        return equals(other,false);
    }

    /**
     * Accepts any QualifiedValue implementation, not only this class. With includeTimestamp false,
     * two values read at different times still compare equal.
     */
    public boolean equals(Object val,boolean includeTimestamp){
        if ((val == null)
                || (! QualifiedValue.class.isAssignableFrom(val.getClass()))) {
            return false;
        } else {
            QualifiedValue other = (QualifiedValue) val;

            return TypeUtilities.equals(this.quality, other.getQuality())
                    && TypeUtilities.deepEquals(this.value,other.getValue(), true)
                    && (!includeTimestamp || TypeUtilities.equals(this.timestamp, other.getTimestamp()));
        }
    }

    /**
     * Leaves out the timestamp to match equals(Object), which ignores it.
     */
    public @Override int hashCode(){
        return Objects.hash(value, quality);
    }

    public @Override String toString(){
        return String.format("QV[%s, %s, %s]", value, quality, timestamp);
    }
}

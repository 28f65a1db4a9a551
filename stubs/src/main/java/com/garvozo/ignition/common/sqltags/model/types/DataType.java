// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.model.types.DataType (not in the repository).
package com.garvozo.ignition.common.sqltags.model.types;

/** The value types a tag can have. */
public enum DataType {
    Int1,
    Int2,
    Int4,
    Int8,
    Float4,
    Float8,
    Boolean,
    String,
    DateTime,
    DataSet;

    /** The name shown to users in the given locale (the stand-in has no translations: the type's name). */
    public java.lang.String toString(java.util.Locale locale) {
        return name();
    }
}

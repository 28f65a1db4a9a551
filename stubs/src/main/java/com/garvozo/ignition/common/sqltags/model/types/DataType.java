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
    DataSet
}

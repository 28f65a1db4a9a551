// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.model.types.DataType (not in the repository).
package com.garvozo.ignition.common.sqltags.model.types;

public enum DataType {
}

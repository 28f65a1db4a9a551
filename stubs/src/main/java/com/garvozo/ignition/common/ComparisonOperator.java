// Stand-in for the host platform's com.garvozo.ignition.common.ComparisonOperator (not in the repository).
package com.garvozo.ignition.common;

import java.util.Objects;

/** How a value is compared to a filter value. */
public enum ComparisonOperator {
    Equal,
    NotEqual;

    public boolean matches(Object value, Object filterValue) {
        boolean equal = Objects.equals(value == null ? null : value.toString(), filterValue == null ? null : filterValue.toString());
        return this == Equal ? equal : !equal;
    }
}

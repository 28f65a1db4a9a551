// Stand-in for the host platform's com.garvozo.ignition.common.alarming.query.conditions.EnumCondition (not in the repository).
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Arrays;
import java.util.List;

/** Holds when a value is one of the given enum values. */
public class EnumCondition<E extends Enum<E>> {

    private final List<E> values;

    @SafeVarargs
    public EnumCondition(E... values) {
        this.values = Arrays.asList(values);
    }

    public boolean matches(Object value) {
        return values.contains(value);
    }
}

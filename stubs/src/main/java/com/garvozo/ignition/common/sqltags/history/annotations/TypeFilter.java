// Stand-in for the host platform's com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter (not in the repository).
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.util.Arrays;
import java.util.List;

/** Which annotation types a query returns; ALL returns every type. */
public class TypeFilter {

    public static final TypeFilter ALL = new TypeFilter();

    private final List<String> types;

    public TypeFilter(String... types) {
        this.types = Arrays.asList(types);
    }

    public boolean matches(String type) {
        return types.isEmpty() || types.contains(type);
    }
}

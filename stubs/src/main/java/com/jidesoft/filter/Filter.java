// Stand-in for JIDE's com.jidesoft.filter.Filter (not in jide-oss).
package com.jidesoft.filter;

public interface Filter<T> {
    boolean isValueFiltered(T value);
}

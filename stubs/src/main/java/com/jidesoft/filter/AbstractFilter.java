// Stand-in for JIDE's com.jidesoft.filter.AbstractFilter (not in jide-oss).
package com.jidesoft.filter;

public abstract class AbstractFilter<T> implements Filter<T> {
}

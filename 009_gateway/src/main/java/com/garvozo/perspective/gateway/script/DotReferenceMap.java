/*
 * Copies a string-keyed map into a distinct type. Its nested Adapter turns an instance into a
 * DotReferenceJythonMap over the same map.
 */
package com.garvozo.perspective.gateway.script;

import java.util.HashMap;
import java.util.Map;

import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;

public class DotReferenceMap extends HashMap<String, Object> {

    public DotReferenceMap(Map<String, Object> copy) {
        super(copy);
    }

    public static class Adapter extends ClassAdapter {
        public Adapter() {
            super(DotReferenceMap.class);
        }

        public PyObject adapt(Object o) {
            return new DotReferenceJythonMap((Map) o);
        }
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.PyUtilities (not in the repository).
package com.garvozo.ignition.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.python.core.PyBaseString;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;

/** Helpers for Python values. */
public class PyUtilities {

    /** Collects Python objects into a new Python list. */
    public static <T extends PyObject> Collector<T, ?, PyList> toPyList() {
        return Collectors.collectingAndThen(Collectors.<T>toList(), PyList::new);
    }

    /** True for list-like values (lists, tuples, arrays, sequence wrappers); strings are not sequences here. */
    public static boolean isSequence(PyObject o) {
        return o instanceof PySequence && !(o instanceof PyBaseString);
    }

    /** The key/value pairs of a Python mapping, in its iteration order. */
    public static Stream<Map.Entry<PyObject, PyObject>> streamEntries(PyObject mapping) {
        List<Map.Entry<PyObject, PyObject>> entries = new ArrayList<>();
        for (PyObject key : mapping.asIterable()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, mapping.__getitem__(key)));
        }
        return entries.stream();
    }
}

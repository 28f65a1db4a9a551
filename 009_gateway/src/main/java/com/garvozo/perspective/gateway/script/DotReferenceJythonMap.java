/*
 * Presents a string-keyed Java map to Jython, so scripts read entries as attributes or by
 * subscript, and get dict-like keys, values, items and get. Values are converted to Python on each
 * read. The string and toDict forms both go through a deep JSON conversion of the map.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.abc.AbstractJythonMap;
import com.garvozo.perspective.gateway.binding.BindingUtils;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class DotReferenceJythonMap extends AbstractJythonMap {

    private final Map<String, Object> rawMap;

    DotReferenceJythonMap(Map<String, Object> map) {
        this.rawMap = map;
    }

    @Override
    public String toString() {
        return BindingUtils.toJsonDeep(rawMap).toString();
    }

    public PyObject toDict() {
        return TypeUtilities.gsonToPy(BindingUtils.toJsonDeep(rawMap));
    }

    public Map<String, Object> getRawMap() {
        return rawMap;
    }

    public PyList keys() {
        return new PyList(rawMap.keySet());
    }

    public PyList values() {
        return rawMap.values().stream()
            .map(Py::java2py)
            .collect(PyUtilities.toPyList());
    }

    public PyList items() {
        return rawMap.entrySet().stream()
            .map(e -> new PyTuple(Py.java2py(e.getKey()), Py.java2py(e.getValue())))
            .collect(PyUtilities.toPyList());
    }

    public PyObject __finditem__(String key) {
        if (rawMap.containsKey(key)) {
            return Py.java2py(rawMap.get(key));
        } else {
            // Unlike get, a missing key raises KeyError rather than returning a default.
            throw Py.KeyError(key);
        }
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Map keys win over ordinary attributes, so a key named keys or items hides the method of
        // that name.
        if (rawMap.containsKey(name)) {
            return Py.java2py(rawMap.get(name));
        } else {
            return super.__findattr_ex__(name);
        }
    }

    // dict-style get with a default value
    public PyObject get(PyObject pyKey, PyObject def) {
        // A key present with a null value yields None, not the default. A given default is already
        // a PyObject, so java2py returns it as is.
        return Py.java2py(rawMap.getOrDefault(pyKey.asString(), def));
    }
}

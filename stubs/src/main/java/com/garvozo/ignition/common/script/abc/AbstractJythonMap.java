// Stand-in for the host platform's com.garvozo.ignition.common.script.abc.AbstractJythonMap (not in the repository).
package com.garvozo.ignition.common.script.abc;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * A read-only Python mapping backed by Java: subclasses give keys, values, items, get and item lookup by
 * string key; length, membership, iteration, subscripting and printing follow from those.
 */
public abstract class AbstractJythonMap extends PyObject {

    public abstract PyList keys();

    public abstract PyList values();

    public abstract PyList items();

    public abstract PyObject get(PyObject key, PyObject def);

    /** Value under the key, or a KeyError (or null) when there is none. */
    @Override
    public abstract PyObject __finditem__(String key);

    public PyObject get(PyObject key) {
        return get(key, Py.None);
    }

    public boolean has_key(PyObject key) {
        return __contains__(key);
    }

    public PyObject iterkeys() {
        return keys().__iter__();
    }

    public PyObject itervalues() {
        return values().__iter__();
    }

    public PyObject iteritems() {
        return items().__iter__();
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        return __finditem__(key.toString());
    }

    @Override
    public boolean __contains__(PyObject key) {
        return keys().__contains__(key);
    }

    @Override
    public int __len__() {
        return keys().__len__();
    }

    @Override
    public boolean __nonzero__() {
        return __len__() > 0;
    }

    @Override
    public PyObject __iter__() {
        return keys().__iter__();
    }

    @Override
    public boolean isMappingType() {
        return true;
    }

    @Override
    public boolean isSequenceType() {
        return false;
    }

    @Override
    public PyString __repr__() {
        return new PyString(toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (PyObject item : items().asIterable()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(item.__getitem__(0).__repr__()).append(": ").append(item.__getitem__(1).__repr__());
        }
        return sb.append('}').toString();
    }
}

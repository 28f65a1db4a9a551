// Stand-in for the host platform's com.garvozo.ignition.common.script.abc.AbstractMutableJythonMap (not in the repository).
package com.garvozo.ignition.common.script.abc;

import org.python.core.Py;
import org.python.core.PyObject;

/** A Python mapping backed by Java that scripts may also change (dict-style setters and removers). */
public abstract class AbstractMutableJythonMap extends AbstractJythonMap {

    public abstract void clear();

    public abstract PyObject pop(PyObject key);

    public abstract PyObject popitem();

    public abstract PyObject setdefault(PyObject key, PyObject def);

    public abstract void update(PyObject[] args, String[] keywords);

    /** pop with a default: the default comes back when the key is missing. */
    public PyObject pop(PyObject key, PyObject def) {
        return __contains__(key) ? pop(key) : def;
    }

    public PyObject setdefault(PyObject key) {
        return setdefault(key, Py.None);
    }

    @Override
    public abstract void __setitem__(PyObject key, PyObject value);

    @Override
    public abstract void __delitem__(PyObject key);
}

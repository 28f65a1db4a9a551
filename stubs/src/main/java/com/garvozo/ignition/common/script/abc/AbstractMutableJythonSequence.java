// Stand-in for the host platform's com.garvozo.ignition.common.script.abc.AbstractMutableJythonSequence (not in the repository).
package com.garvozo.ignition.common.script.abc;

import java.util.ArrayList;
import java.util.List;

import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyType;

/**
 * A Python list-like sequence backed by Java: subclasses give item read, length, repeat and the item
 * write/delete they allow; slices are read through sublist and come back as a detached list.
 */
public abstract class AbstractMutableJythonSequence extends PySequence {

    protected AbstractMutableJythonSequence(Class<?> type) {
        super(PyType.fromClass(type));
    }

    @Override
    public abstract int __len__();

    /** The items from start (inclusive) to stop (exclusive). */
    protected List<? extends PyObject> sublist(int start, int stop) {
        List<PyObject> out = new ArrayList<>();
        for (int i = start; i < stop; i++) {
            out.add(pyget(i));
        }
        return out;
    }

    @Override
    protected PyObject getslice(int start, int stop, int step) {
        if (step == 1) {
            return new PyList(stop > start ? sublist(start, stop) : new ArrayList<PyObject>());
        }
        List<PyObject> out = new ArrayList<>();
        if (step > 0) {
            for (int i = start; i < stop; i += step) {
                out.add(pyget(i));
            }
        } else {
            for (int i = start; i > stop; i += step) {
                out.add(pyget(i));
            }
        }
        return new PyList(out);
    }

    @Override
    public String toString() {
        return getslice(0, __len__(), 1).toString();
    }
}

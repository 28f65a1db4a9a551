// Stand-in for the host platform's com.garvozo.ignition.common.script.PyDelegateObject (not in the repository).
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;
import org.python.core.PyString;

/** A Python object that hands attribute access, calls and conversion on to a wrapped Python object. */
public class PyDelegateObject extends PyObject {

    protected final PyObject delegate;

    public PyDelegateObject(PyObject delegate) {
        this.delegate = delegate;
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        return delegate.__findattr_ex__(name);
    }

    @Override
    public void __setattr__(String name, PyObject value) {
        delegate.__setattr__(name, value);
    }

    @Override
    public void __delattr__(String name) {
        delegate.__delattr__(name);
    }

    @Override
    public PyObject __call__(PyObject[] args, String[] keywords) {
        return delegate.__call__(args, keywords);
    }

    @Override
    public Object __tojava__(Class<?> c) {
        return delegate.__tojava__(c);
    }

    @Override
    public PyString __str__() {
        return delegate.__str__();
    }

    @Override
    public PyString __repr__() {
        return delegate.__repr__();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}

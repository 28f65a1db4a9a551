// Stand-in for the host platform's com.garvozo.ignition.common.script.DisposablePyObjectAdapter (not in the repository).
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;
import org.python.core.adapter.PyObjectAdapter;

/**
 * Hands adaptation on to another adapter until disposed; Jython keeps registered adapters, so disposing is how
 * one is taken out of use.
 */
public class DisposablePyObjectAdapter implements PyObjectAdapter {

    private volatile PyObjectAdapter delegate;

    public DisposablePyObjectAdapter(PyObjectAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean canAdapt(Object o) {
        PyObjectAdapter d = delegate;
        return d != null && d.canAdapt(o);
    }

    @Override
    public PyObject adapt(Object o) {
        PyObjectAdapter d = delegate;
        return d == null ? null : d.adapt(o);
    }

    public void dispose() {
        delegate = null;
    }
}

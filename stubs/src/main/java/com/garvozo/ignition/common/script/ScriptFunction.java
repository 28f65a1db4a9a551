// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptFunction (not in the repository).
package com.garvozo.ignition.common.script;

import org.python.core.PyObject;
import org.python.core.PyException;
public class ScriptFunction {

    private final PyObject function;

    /** Wraps a compiled Python callable. */
    public ScriptFunction(PyObject function) {
        this.function = function;
    }

    public PyObject invoke(PyObject... arguments) throws JythonExecException {
        try {
            return function.__call__(arguments);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    /** The last {@code keywords.length} arguments are passed under those keyword names. */
    public PyObject invoke(PyObject[] arguments, String[] keywords) throws JythonExecException {
        try {
            return function.__call__(arguments, keywords);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }
}

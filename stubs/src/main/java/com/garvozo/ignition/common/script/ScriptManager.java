// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptManager (not in the repository).
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/** Runs Jython code and functions. */
public class ScriptManager {

    /** Set while a script runs on behalf of a web session rather than a gateway scope. */
    public static final ThreadLocal<Boolean> EDGE_SCRIPT_BYPASS = ThreadLocal.withInitial(() -> false);

    public PyStringMap createLocalsMap() {
        return new PyStringMap();
    }

    public void runCode(PyCode code, PyStringMap globals, PyStringMap locals) throws JythonExecException {
        try {
            Py.runCode(code, locals, globals);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    public PyObject runFunction(PyObject function, PyObject... args) throws JythonExecException {
        try {
            return function.__call__(args);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }
}

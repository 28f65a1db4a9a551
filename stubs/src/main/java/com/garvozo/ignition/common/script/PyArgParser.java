// Stand-in for the host platform's com.garvozo.ignition.common.script.PyArgParser (not in the repository).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;

import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;

/** The named arguments of a Jython call (names from the method's @KeywordArgs), read as Optionals. */
public class PyArgParser {

    private final PyArgumentMap args;

    private PyArgParser(PyArgumentMap args) {
        this.args = args;
    }

    public static PyArgParser parseArgs(PyObject[] pyArgs, String[] keywords, Class<?> clazz, String methodName) {
        return new PyArgParser(PyArgumentMap.interpretPyArgs(pyArgs, keywords, clazz, methodName));
    }

    /** The argument as a string; empty when absent or None. */
    public Optional<String> getString(String name) {
        return Optional.ofNullable(args.getStringArg(name));
    }

    /** The argument as given; empty when absent or None. */
    public Optional<PyObject> getPyObject(String name) {
        Object value = args.get(name);
        return value == null || value == Py.None ? Optional.empty() : Optional.of((PyObject) value);
    }
}

// Stand-in for the host platform's com.garvozo.ignition.common.script.JythonExecException (not in the repository).
package com.garvozo.ignition.common.script;

public class JythonExecException extends Exception {

    public JythonExecException(Throwable cause) {
        super(cause.toString(), cause);
    }
}

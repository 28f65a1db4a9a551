/*
 * Runnable adapter that compiles and runs one script for a fixed component and fixed arguments,
 * which makes it suited to handing to an executor. run picks the positional or keyword invoke
 * overload depending on whether keyword names were given, and each runner keeps its own compile
 * cache.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

import org.python.core.PyObject;

public class ScriptRunner extends ScriptFunctionHelper implements Runnable {
    private static final LoggerEx LOG = PerspectiveModule.getLogger("ScriptRunner");

    private final PerspectiveElement component;
    private final PyObject[] arguments;
    /**
     * Keyword names of the trailing arguments, or null when every argument is positional.
     */
    private final String[] keywords;


    public ScriptRunner(PerspectiveElement component, String signature, String script, PyObject... arguments) {
        super(signature, script);

        this.component = component;
        this.arguments = arguments;
        this.keywords = null;
    }

    public ScriptRunner(PerspectiveElement component, String signature, String script, PyObject[] arguments, String[] keywords) {
        super(signature, script);

        this.component = component;
        this.arguments = arguments;
        this.keywords = keywords;
    }

    @Override
    public void run() {
        // A null check, not an emptiness check, selects the overload, so only the varargs
        // constructor leads to the positional path.
        if (keywords == null) {
            super.invoke(arguments);
        } else {
            super.invoke(arguments, keywords);
        }
    }

    @Override
    protected LoggerEx getLog() {
        // A shared static logger replaces the component's logger for every runner.
        return LOG;
    }

    @Override
    public PerspectiveElement getComponent() {
        return component;
    }

}

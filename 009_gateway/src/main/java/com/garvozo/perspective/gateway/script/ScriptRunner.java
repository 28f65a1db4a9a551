package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

import org.python.core.PyObject;

/**
 * Runs one script as a Runnable with arguments fixed at construction. Each instance compiles its
 * own copy on its first run.
 */
public class ScriptRunner extends ScriptFunctionHelper implements Runnable {
    private static final LoggerEx LOG = PerspectiveModule.getLogger("ScriptRunner");

    private final PerspectiveElement component;
    private final PyObject[] arguments;


    public ScriptRunner(PerspectiveElement component, String signature, String script, PyObject... arguments) {
        super(signature, script);

        this.component = component;
        this.arguments = arguments;
    }

    @Override
    public void run() {
        super.invoke(arguments);
    }

    /**
     * Uses a shared module logger, not the component's logger.
     */
    @Override
    protected LoggerEx getLog() {
        return LOG;
    }

    @Override
    public PerspectiveElement getComponent() {
        return component;
    }

}

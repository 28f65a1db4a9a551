/*
 * Packages one call to a user function for one element, with fixed arguments, as a Runnable; run
 * discards the Optional the helper returns, so failures only appear in the log and the Designer.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

public class SessionScriptRunner extends SessionScriptFunctionHelper implements Runnable {
    private static final LoggerEx LOG = PerspectiveModule.getLogger("SessionScriptRunner");

    private final PerspectiveElement component;
    private final PyObject[] arguments;
    private final String[] keywords;

    public SessionScriptRunner(PerspectiveElement component, String signature, String userCode, PyObject... arguments) {
        super(signature, userCode);
        this.component = component;
        this.arguments = arguments;
        // An empty keyword array makes execute call the function with positional arguments only.
        this.keywords = new String[0];
    }

    public SessionScriptRunner(
        PerspectiveElement component,
        String signature,
        String userCode,
        PyObject[] arguments,
        String[] keywords
    ) {
        super(signature, userCode);
        this.component = component;
        this.arguments = arguments;
        this.keywords = keywords;
    }

    @Override
    public void run() {
        // The result is ignored; errors are handled inside the helper and never thrown from run.
        super.invoke(arguments, keywords);
    }

    @Override
    protected LoggerEx getLog() {
        // A module logger replaces the element's logger from the parent, so warnings go here while
        // logWarn still forwards them to the Designer.
        return LOG;
    }

    @Override
    public PerspectiveElement getComponent() {
        return this.component;
    }

    @Override
    protected PerspectiveTagReferenceLocation getTagReferencePath() {
        // Takes the name before the first parenthesis, so "onStartup(session)" gives "onStartup";
        // a signature with no parenthesis is used whole.
        final String function = StringUtils.substringBefore(signature, "(");
        return PerspectiveTagReferenceLocation.systemEvent(component, null, function, null);
    }
}

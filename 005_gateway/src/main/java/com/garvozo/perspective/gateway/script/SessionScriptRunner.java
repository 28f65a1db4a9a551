/*
 * Runs a session script as a Runnable: the constructors capture the target component, the
 * positional Python arguments and the keyword names, and run() passes them to the inherited
 * invoke. The overridden hooks give the superclass the logger, the component, the security levels
 * and a tag reference location built from the signature.
 */
package com.garvozo.perspective.gateway.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.python.core.PyObject;

public class SessionScriptRunner extends SessionScriptFunctionHelper implements Runnable {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("SessionScriptRunner");

    private final PerspectiveElement component;
    private final PyObject[] arguments;
    private final String[] keywords;
    /**
     * Null means no override. Only the last constructor can set it; the other two always leave it
     * null.
     */
    private final @Nullable ImmutableCollection<SecurityLevelConfig> securityLevelOverride;

    public SessionScriptRunner(PerspectiveElement component, String signature, String script, PyObject... arguments) {
        super(signature, script);
        this.component = component;
        this.securityLevelOverride = null;
        this.arguments = arguments;
        // An empty keyword array means every argument in the varargs is passed positionally.
        this.keywords = new String[0];
    }

    public SessionScriptRunner(
        PerspectiveElement component,
        String signature,
        String script,
        PyObject[] arguments,
        String[] keywords
    ) {
        super(signature, script);
        this.component = component;
        this.securityLevelOverride = null;
        this.arguments = arguments;
        this.keywords = keywords;
    }

    public SessionScriptRunner(
        PerspectiveElement component,
        String signature,
        String script,
        @Nullable ImmutableCollection<SecurityLevelConfig> securityLevelOverride,
        PyObject[] arguments,
        String[] keywords
    ) {
        super(signature, script);
        this.component = component;
        this.securityLevelOverride = securityLevelOverride;
        this.arguments = arguments;
        this.keywords = keywords;
    }

    @Override
    protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
        // A non-null override replaces the inherited security levels entirely rather than adding
        // to them.
        if (securityLevelOverride != null) {
            return securityLevelOverride;
        } else {
            return super.getSecurityLevels();
        }
    }

    @Override
    public void run() {
        // The stored arrays are passed by reference, so changes made to them after construction
        // are seen here.
        super.invoke(arguments, keywords);
    }

    @Override
    protected LoggerEx getLog() {
        return LOG;
    }

    @Override
    public PerspectiveElement getComponent() {
        return component;
    }

    @Override
    protected PerspectiveTagReferenceLocation getTagReferencePath() {
        // For example, "onStartup(session)" yields "onStartup"; a signature without "(" is kept
        // whole.
        String function = StringUtils.substringBefore(signature, "(");
        return PerspectiveTagReferenceLocation.systemEvent(component, null, function, null);
    }
}

/*
 * Runs a compiled gateway script function with the per-thread state that gateway scripting reads,
 * and logs any failure instead of throwing it. execute sets the security context, the wrapped
 * gateway context, the edge bypass flag and an audit context, then invokes the function. In a
 * finally block it removes all four. Subclasses supply the audit snapshot and the log, and there
 * is never a component.
 */
package com.garvozo.perspective.gateway.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

import java.util.Optional;

import org.python.core.PyObject;

public abstract class GatewayScriptFunctionHelper extends ScriptFunctionHelper {

    protected final PerspectiveContext context;

    protected GatewayScriptFunctionHelper(PerspectiveContext context,
                                          String signature,
                                          String userCode) {
        super(signature, userCode);
        this.context = context;
    }

    /**
     * Gateway scripts run outside any view, so there is no component.
     */
    @Override
    protected PerspectiveElement getComponent() {
        return null;
    }

    @Override
    protected void logWarn(String message, Throwable error) {
        getLog().warn(message, error);
    }

    @Override
    protected ScriptManager getScriptManager() {
        return this.context.getGatewayContext().getScriptManager();
    }

    @Override
    protected Optional<PyObject> execute(ScriptFunction func, PyObject[] arguments, String[] keywords) {
        // Security levels and the gateway context are fetched before the try, so a failure here
        // reaches the caller instead of being logged.
        ImmutableCollection<SecurityLevelConfig> securityLevels = getSecurityLevels();
        GatewayContext gatewayContext = context.getGatewayContext();
        try {
            SecurityContext.THREAD_LOCAL.set(SecurityContext.fromSecurityLevels(securityLevels));
            GatewaySystemUtilities.WRAPPED_CONTEXT.set(gatewayContext);
            ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
            gatewayContext.getAuditManager().setAuditContext(getAuditSnapshot().build());
            // With no keyword names, the positional overload is used; otherwise the names are
            // passed along with the arguments.
            if (keywords.length > 0) {
                return Optional.of(func.invoke(arguments, keywords));
            } else {
                return Optional.of(func.invoke(arguments));
            }
        }
        catch (Exception e) {
            // Any exception is logged with the description and its message, and control falls
            // through to the empty result below.
            logWarn(String.format("Error running %s: %s", getDescription(), e.getMessage()), e);
        }
        finally {
            // Cleared on every path, so a reused thread carries no security, context, bypass or
            // audit state into later work.
            SecurityContext.THREAD_LOCAL.remove();
            GatewaySystemUtilities.WRAPPED_CONTEXT.remove();
            ScriptManager.EDGE_SCRIPT_BYPASS.remove();
            gatewayContext.getAuditManager().clearAuditContext();
        }
        return Optional.empty();
    }


    /**
     * Called once per execute, just before the function is invoked, so the audit context is built
     * at the moment of the call.
     */
    protected abstract AuditContext.Builder getAuditSnapshot();
}

/*
 * Wraps a gateway script and a fixed set of positional arguments so it can be handed to any
 * Runnable executor. Each run passes those arguments and an empty keyword array to the inherited
 * invoke. Subclasses provide the audit host, actor and path, and a fresh audit builder is made
 * from them each time.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;

import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.python.core.PyObject;

public abstract class GatewayScriptRunner extends GatewayScriptFunctionHelper implements Runnable {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("GatewayScriptRunner");
    private final PyObject[] arguments;
    private final String[] keywords;

    protected GatewayScriptRunner(PerspectiveContext context, String signature, String script, PyObject... arguments) {
        super(context, signature, script);
        this.arguments = arguments;
        // Always empty, so no keyword names go with the arguments.
        this.keywords = new String[0];
    }

    @Override
    public void run() {
        super.invoke(arguments, keywords);
    }

    @Override
    protected LoggerEx getLog() {
        return LOG;
    }

    @Override
    protected @Nullable PerspectiveTagReferenceLocation getTagReferencePath() {
        return null;
    }

    @Override
    public AuditContext.Builder getAuditSnapshot() {
        // A new builder stamped with the current time is made on each call, so repeated runs of
        // one runner get distinct timestamps.
        return new AuditContext.Builder()
            .setActor(getAuditActor())
            .setHost(getAuditHost())
            .setPath(getAuditPath())
            .setScope(1)
            .setTimestamp(new Date());
    }

    protected abstract String getAuditHost();

    protected abstract String getAuditActor();

    protected abstract QualifiedPath getAuditPath();
}

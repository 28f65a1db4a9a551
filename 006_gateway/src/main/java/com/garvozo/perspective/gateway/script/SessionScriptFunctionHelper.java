/*
 * Runs a user Python function on behalf of a Perspective element, with the base helper's hooks
 * (security levels, log, script manager and description) answered from that element's session.
 * Subclasses supply the element through getComponent, and every override here reads through it, so
 * it must not return null. execute wraps a single invocation. It starts a session script timer,
 * pushes a script context, sets thread-locals for view, page, session, security, gateway context
 * and edge bypass, and sets an audit context. It then invokes the function and clears all of these
 * in finally, so the thread carries none of this run's state into later work.
 */
package com.garvozo.perspective.gateway.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.session.InternalSession;

import java.util.Date;
import java.util.Optional;

import org.python.core.PyObject;

/**
 * An extension of {@link ScriptFunctionHelper} that executes a Python script within the context of a
 * {@link PerspectiveElement} and its session.
 */
public abstract class SessionScriptFunctionHelper extends ScriptFunctionHelper {
    protected SessionScriptFunctionHelper(String signature, String userCode) {
        super(signature, userCode);
    }

    protected abstract PerspectiveElement getComponent();

    @Override
    protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
        return getComponent().getSession().getWebAuthStatus().getSecurityLevels();
    }

    @Override
    protected LoggerEx getLog() {
        return getComponent().getLogger();
    }

    @Override
    protected ScriptManager getScriptManager() {
        return getComponent().getSession().getScriptManager();
    }

    @Override
    protected String getDescription() {
        // Joins the element's qualified path and the function signature with a dot, so path P and
        // signature S give "P.S".
        return String.format("%s.%s", getComponent().getQualifiedPath(), signature);
    }

    @Override
    protected void logWarn(String message, Throwable error) {
        getLog().warn(message, error);

        PerspectiveElement component = getComponent();

        // Runs after the log call, so the warning reaches both the gateway log and the Designer
        // attached to the session.
        component.getSession().sendErrorToDesigner(message, error);
    }

    @Override
    protected Optional<PyObject> execute(ScriptFunction func, PyObject[] arguments, String[] keywords) {
        final PerspectiveElement component = getComponent();
        // These casts require the element's session, page and view to be the internal model types;
        // page and view may still be null.
        final InternalSession session = (InternalSession) component.getSession();
        final PageModel page = (PageModel) component.getPage();
        final ViewModel view = (ViewModel) component.getView();
        // Read once before the try, so the security context below uses the same levels as
        // getSecurityLevels would report.
        final ImmutableCollection<SecurityLevelConfig> securityLevels = getSecurityLevels();

        // The timer and the pushed script context are closed when the try block ends, before the
        // catch and finally run, so timing covers only the setup and the invocation.
        try (
            MultiTimerContext ignored = session.getSessionStats().beginScriptTimer();

            ScriptContext.ContextCloseable ignored2 = ScriptContext.push((ctx) -> ctx
                .project(session.getProjectName())
                .locale(session.getLocale())
                .description(String.format("Perspective - %s", getDescription()))
                .tagReferenceLocation(getTagReferencePath())
            )
        ) {
            // Push relevant ThreadLocal instances to the script execution thread.
            if (view != null) {
                // VIEW and PAGE are set only when present, yet finally removes them
                // unconditionally, so a thread never keeps an earlier run's view or page.
                ViewModel.VIEW.set(view);
            }
            if (page != null) {
                PageModel.PAGE.set(page);
            }

            InternalSession.SESSION.set(session);
            SecurityContext.THREAD_LOCAL.set(SecurityContext.fromSecurityLevels(securityLevels));
            GatewaySystemUtilities.WRAPPED_CONTEXT.set(session.getGatewayContext());
            ScriptManager.EDGE_SCRIPT_BYPASS.set(true);

            // Assign an AuditContext to the script execution thread
            session.getGatewayContext()
                .getAuditManager()
                .setAuditContext(
                    session.getAuditSnapshot()
                        .setScope(1)
                        .setTimestamp(new Date())
                        .build()
                );

            // Keywords must not be null; an empty array selects the positional-only invoke.
            if (keywords.length > 0) {
                return Optional.of(func.invoke(arguments, keywords));
            } else {
                return Optional.of(func.invoke(arguments));
            }
        } catch (JythonExecException e) {
            // A script error is logged and sent to the Designer instead of propagating, and the
            // method then falls through to an empty result.
            logWarn(String.format("Error running %s: %s", getDescription(), e.getMessage()), e);
        } finally {
            // Tidy up. Clear these ThreadLocals.
            ViewModel.VIEW.remove();
            PageModel.PAGE.remove();
            InternalSession.SESSION.remove();
            SecurityContext.THREAD_LOCAL.remove();
            GatewaySystemUtilities.WRAPPED_CONTEXT.remove();
            ScriptManager.EDGE_SCRIPT_BYPASS.remove();
            // Cleared with the thread-locals, so the audit scope set above applies only to this
            // invocation.
            session.getGatewayContext().getAuditManager().clearAuditContext();
        }

        // Reached only after a JythonExecException; a successful call returns inside the try, even
        // when the script returns nothing.
        return Optional.empty();
    }
}

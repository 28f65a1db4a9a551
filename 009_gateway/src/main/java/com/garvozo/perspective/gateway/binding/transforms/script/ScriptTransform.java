/*
 * Runs user-written Jython as a synchronous binding transform. The constructor reads the "code"
 * setting, places it under a def header for transform(self, value, quality, timestamp), compiles
 * it through the session's script cache and runs it once to obtain the function object. Each
 * synchronousTransformInternal call sets thread-local session, page, view, security and audit
 * context, converts the qualified input into Python arguments, calls the function and converts its
 * result back, then clears that context. compileInternal, createLocalsMap, runCode and runFunction
 * are protected methods through which every call into the session's script engine passes.
 */
package com.garvozo.perspective.gateway.binding.transforms.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.binding.transforms.AbstractSynchronousTransform;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.script.ScriptFunctionHelper;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.Date;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class ScriptTransform extends AbstractSynchronousTransform {

    public static final String TYPE_ID = "script";

    private final BindingContext context;
    private final PyObject transformFunc;

    public ScriptTransform(BindingContext context, JsonObject config) throws ConfigurationException {
        this.context = context;

        // A missing "code" yields null, which compile rejects because StringUtils.isBlank treats
        // null as blank.
        String userCode = JsonUtilities.readString(config, "code", null);
        transformFunc = compile(context, userCode);
    }

    @Nonnull
    private PyObject compile(BindingContext context, @Nonnull String userCode) throws ConfigurationException {
        if (StringUtils.isBlank(userCode)) {
            throw new ConfigurationException("No script found for script transform");
        }

        // The user code is appended directly below the def line, so it must already be indented as
        // a function body; e.g. "    return value * 2" defines a transform that doubles its input.
        String code = "def transform(self, value, quality, timestamp):\n" +
            userCode;

        PyCode compiledJyCode;
        try {
            // A parse failure surfaces as ConfigurationException, so a broken script fails when
            // the transform is built rather than on each value.
            compiledJyCode = compileInternal(context, "<transform>", code);
        }
        catch (PyException e) {
            throw new ConfigurationException("Parse Error in script transform", e);
        }

        // Running the compiled code defines transform inside this map, which is where the function
        // is looked up afterwards.
        PyStringMap localsMap = createLocalsMap(context);
        Thread currentThread = Thread.currentThread();
        ClassLoader currentClassLoader = currentThread.getContextClassLoader();
        // The context class loader is switched only for the definition run and restored in the
        // finally block, along with the EDGE_SCRIPT_BYPASS flag, even when the run throws.
        currentThread.setContextClassLoader(GatewayContext.class.getClassLoader());
        try {
            ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
            runCode(compiledJyCode, localsMap);
        }
        catch (JythonExecException e) {
            throw new ConfigurationException("Error running transform definition script", e);
        }
        finally {
            ScriptManager.EDGE_SCRIPT_BYPASS.set(false);
            currentThread.setContextClassLoader(currentClassLoader);
        }

        PyObject func = localsMap.get(Py.newStringOrUnicode("transform"));
        // The script may leave the name unbound or rebind it to something that is not callable;
        // both cases are rejected here.
        if (func == null || !func.isCallable()) {
            throw new ConfigurationException("Code does not define a method named 'transform'");
        }

        return func;
    }

    protected PyCode compileInternal(BindingContext context, String filename, String code) throws PyException {
        String projectName = context.getSession().getProjectName();
        return context.getSession().getPerspectiveContext().getScriptCache().getOrCompile(projectName, filename, code);
    }

    protected PyStringMap createLocalsMap(BindingContext context) {
        ScriptManager manager = context.getSession().getScriptManager();
        return manager.createLocalsMap();
    }

    protected void runCode(PyCode compiledJyCode, PyStringMap localsMap) throws JythonExecException {
        ScriptManager manager = context.getSession().getScriptManager();
        // The same map serves as globals and locals, so names created by the definition run stay
        // visible to the function when it is called later.
        manager.runCode(compiledJyCode, localsMap, localsMap);
    }

    protected PyObject runFunction(
        BindingContext context, PyObject transformFunc, PyObject pySelf, PyObject pyValue,
        PyObject pyQuality, PyObject pyTimestamp
    ) throws JythonExecException {
        Session session = context.getSession();
        // try-with-resources stops the script timer even when runFunction throws.
        try (MultiTimerContext ignored = session.getSessionStats().beginScriptTimer()) {
            ScriptManager manager = session.getScriptManager();
            return manager.runFunction(
                transformFunc,
                new PyObject[]{pySelf, pyValue, pyQuality, pyTimestamp});
        }
    }

    @Override
    protected QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue value) {
        BlockingWork.begin();

        PerspectiveElement component = context.getTargetElement();
        // These casts run before the try block, so if one fails, nothing has been set on the
        // thread yet; page and view may still be null and are checked below.
        InternalSession session = (InternalSession) component.getSession();
        PageModel page = (PageModel) component.getPage();
        ViewModel view = (ViewModel) component.getView();

        try {
            ScriptManager.EDGE_SCRIPT_BYPASS.set(true);

            ImmutableCollection<SecurityLevelConfig> securityLevels = context.getSession().getWebAuthStatus().getSecurityLevels();
            SecurityContext securityContext = SecurityContext.fromSecurityLevels(securityLevels);

            SecurityContext.THREAD_LOCAL.set(securityContext);

            // View and page are set only when present, but the finally block removes all of these
            // thread-locals unconditionally, so nothing is left over for the next task on this
            // thread.
            if (view != null) {
                ViewModel.VIEW.set(view);
            }

            if (page != null) {
                PageModel.PAGE.set(page);
            }

            InternalSession.SESSION.set(session);
            // The audit context is built from the session's snapshot stamped with the current time
            // and is cleared in the finally block.
            session.getGatewayContext().getAuditManager().setAuditContext(
                session.getAuditSnapshot()
                    .setScope(1)
                    .setTimestamp(new Date())
                    .build());

            PyObject pySelf = Py.java2py(context.getTargetElement());

            // A JsonElement is deep-copied so that changes the script makes to its argument do not
            // alter the binding's own value.
            Object rawValue = BindingUtils.unQualify(value);
            PyObject pyValue;
            if (rawValue instanceof JsonElement) {
                pyValue = Py.java2py(((JsonElement) rawValue).deepCopy());
            }
            else {
                pyValue = Py.java2py(rawValue);
            }
            PyObject pyQuality = Py.java2py(value.getQuality());
            PyObject pyTimestamp = Py.java2py(value.getTimestamp());

            PyObject retVal = runFunction(context, transformFunc, pySelf, pyValue, pyQuality, pyTimestamp);
            return ScriptFunctionHelper.py2qualified(retVal);
        }
        catch (JythonExecException e) {
            // Script errors are only logged at debug level and become a null value whose
            // Error_ScriptEval quality carries the message; other exceptions propagate to the
            // caller.
            context.getLogger().debug("Error evaluating script transform", e);
            return new BasicQualifiedValue(null, QualityCode.Error_ScriptEval.derive(e.getMessage()));
        }
        finally {
            ScriptManager.EDGE_SCRIPT_BYPASS.set(false);

            ViewModel.VIEW.remove();
            PageModel.PAGE.remove();
            InternalSession.SESSION.remove();
            SecurityContext.THREAD_LOCAL.remove();
            session.getGatewayContext().getAuditManager().clearAuditContext();
        }
    }
}

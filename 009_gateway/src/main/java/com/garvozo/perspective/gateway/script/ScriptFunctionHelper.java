/*
 * Compiles a user script body into a Jython function on first use, caches either the compiled
 * function or its compile error, and runs it with the Perspective session, page, view, security
 * and audit context bound to the calling thread. Both invoke overloads share one compile cache
 * held in an atomic reference, and onScriptLibraryChange resets it so the next call recompiles.
 * The varargs overload sets the thread context itself, while the keyword overload hands the
 * function to execute for subclasses to wrap. A private lock serializes runs on one instance, and
 * py2qualified separately turns Jython values into qualified values.
 */
package com.garvozo.perspective.gateway.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * Helper class for functions and event scripts that deals with script compilation, timing measurements
 * and context.
 */
public abstract class ScriptFunctionHelper {

    protected final String signature;
    private final String userCode;
    /**
     * Holds one of three shapes: nothing yet (both fields null), compiled code, or a compile
     * error. It is swapped as a whole so readers never see a half-updated state.
     */
    private final AtomicReference<CompilationState> state;

    /**
     * A lock used to synchronize the execution of code in the {@link #invoke(PyObject...)} method.
     */
    private final Object executionLock;

    protected ScriptFunctionHelper(String signature, String script) {
        this.signature = signature;
        userCode = script;

        // Starting empty means nothing compiles until the first invoke.
        state = new AtomicReference<>(CompilationState.initialState());
        executionLock = new Object();
    }

    protected LoggerEx getLog() {
        return getComponent().getLogger();
    }


    protected abstract PerspectiveElement getComponent();

    /**
     * A very simple callback method triggered by the {@link ScriptLibChangeEvent} event. Resets the compilation
     * state so the script is compiled again on the next invocation.
     *
     * @param ignored the event
     */
    public void onScriptLibraryChange(ScriptLibChangeEvent ignored) {
        // Swapping in a fresh empty state, rather than clearing fields, lets a concurrent invoke
        // keep using the snapshot it already read. The next call to either invoke recompiles
        // against the changed library.
        state.set(CompilationState.initialState());
    }

    /**
     * Immutable pair of final fields; at most one of them is set by the factory methods.
     */
    private static class CompilationState {
        final ScriptFunction code;
        final Exception compilationError;

        private CompilationState(ScriptFunction code, Exception compilationError) {
            this.code = code;
            this.compilationError = compilationError;
        }

        static CompilationState initialState() {
            return new CompilationState(null, null);
        }

        static CompilationState forCode(ScriptFunction code) {
            return new CompilationState(code, null);
        }

        static CompilationState forError(Exception error) {
            return new CompilationState(null, error);
        }
    }

    protected ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
        return getComponent().getSession().getWebAuthStatus().getSecurityLevels();
    }

    /**
     * Run the script.
     *
     * @return optional containing the return value of the script, or empty if the script could not be run.
     */
    public Optional<PyObject> invoke(PyObject... arguments) {

        BlockingWork.begin();

        PerspectiveElement component = getComponent();

        // Compile lazily; the result (code or compile error) is kept until the script library changes.
        CompilationState state = this.state.updateAndGet(oldState -> {
            // A stored code or error short-circuits. updateAndGet may rerun this lambda if another
            // thread swaps the reference meanwhile, so two first calls can both compile, but only
            // one result is kept.
            if (oldState.code != null || oldState.compilationError != null) {
                // We've already done this step before. Return the old state.
                return oldState;
            }
            // For example, signature "run(self, x)" and body "\treturn x" give the source "def
            // run(self, x):\n\treturn x".
            String wholeScript = "def " + signature + ":\n" + userCode;

            ScriptManager scriptManager = component.getSession().getScriptManager();

            try {
                // The bypass flag is a thread-local set only for the compile. The finally removes
                // it even when compileFunction throws, so it does not stay on the thread.
                ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
                return CompilationState.forCode(
                    scriptManager.compileFunction(wholeScript)
                );
            } catch (Exception e) {
                // The error is stored, not rethrown, so a broken script logs a warning on each
                // invoke instead of recompiling every time.
                return CompilationState.forError(e);
            } finally {
                ScriptManager.EDGE_SCRIPT_BYPASS.remove();
            }
        });

        if (state.compilationError != null) {
            logWarn(String.format(
                "Unable to run %s: code could not be compiled.",
                getDescription()
            ), state.compilationError);
        } else if (state.code != null) {
            // This is a blocking step, synchronize.
            synchronized (executionLock) {
                // These casts require the component's session, page and view to be the internal
                // model types.
                final InternalSession session = (InternalSession) component.getSession();
                final PageModel page = (PageModel) component.getPage();
                final ViewModel view = (ViewModel) component.getView();

                ImmutableCollection<SecurityLevelConfig> securityLevels = getSecurityLevels();
                SecurityContext securityContext = SecurityContext.fromSecurityLevels(securityLevels);

                // The try-with-resources timer is closed before the finally block runs, so it
                // measures setup and the script call but not the cleanup.
                try (MultiTimerContext ignored = session.getSessionStats().beginScriptTimer()) {
                    // Page and view can be null; then their thread-locals are left unset, and the
                    // remove calls in finally still run harmlessly.
                    if (view != null) {
                        ViewModel.VIEW.set(view);
                    }
                    if (page != null) {
                        PageModel.PAGE.set(page);
                    }
                    InternalSession.SESSION.set(session);
                    SecurityContext.THREAD_LOCAL.set(securityContext);

                    GatewaySystemUtilities.LOCAL_LOCALE.set(session.getLocale());
                    GatewaySystemUtilities.WRAPPED_CONTEXT.set(session.getGatewayContext());

                    ScriptContext.setDefaultProject(session.getProjectName());
                    ScriptContext.setDescription(String.format("Perspective - %s", getDescription()));

                    ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
                    // We're overriding the audit trail here with something specific to a Perspective session
                    session.getGatewayContext().getAuditManager().setAuditContext(
                        session.getAuditSnapshot().setScope(1).setTimestamp(new Date()).build()
                    );

                    // The script runs only after every thread-local above is in place, because the
                    // system functions it calls read them from this thread.
                    PyObject result = state.code.invoke(arguments);

                    // Returning from inside the try still runs finally. The context is therefore
                    // cleared on success, on JythonExecException, and on any other exception,
                    // which propagates after cleanup.
                    return Optional.of(result);

                } catch (JythonExecException jee) {
                    logWarn(String.format(
                        "Error running %s: %s",
                        getDescription(), jee.getMessage()
                    ), jee);
                } finally {
                    // Every value set above is removed here so that a later task on the same
                    // thread does not inherit this session, security context or audit context.
                    ScriptContext.clear();
                    ViewModel.VIEW.remove();
                    PageModel.PAGE.remove();
                    InternalSession.SESSION.remove();
                    SecurityContext.THREAD_LOCAL.remove();
                    GatewaySystemUtilities.LOCAL_LOCALE.remove();
                    GatewaySystemUtilities.WRAPPED_CONTEXT.remove();
                    ScriptManager.EDGE_SCRIPT_BYPASS.remove();
                    session.getGatewayContext().getAuditManager().clearAuditContext();
                }
            }
        } else {
            // Reached when both fields are null, which happens if compileFunction returned null.
            // forCode(null) looks like the initial state, so the next call tries to compile again.
            getLog().errorf("Code compilation of function \"%s\" failed.", signature);
        }

        return Optional.empty();
    }

    /**
     * Runs the script with keyword names for the trailing arguments. It compiles as
     * {@link #invoke(PyObject...)} does, through {@link #getScriptManager()}, and hands the
     * function to {@link #execute(ScriptFunction, PyObject[], String[])}, which sets up the
     * thread context of the subclass.
     */
    public Optional<PyObject> invoke(PyObject[] arguments, String[] keywords) {
        BlockingWork.begin();

        CompilationState state = this.state.updateAndGet(oldState -> {
            if (oldState.code != null || oldState.compilationError != null) {
                return oldState;
            }
            try {
                ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
                return CompilationState.forCode(getScriptManager().compileFunction("def " + signature + ":\n" + userCode));
            } catch (Exception e) {
                return CompilationState.forError(e);
            } finally {
                ScriptManager.EDGE_SCRIPT_BYPASS.remove();
            }
        });

        if (state.compilationError != null) {
            logWarn(String.format("Unable to run %s: code could not be compiled.", getDescription()), state.compilationError);
        } else if (state.code != null) {
            synchronized (executionLock) {
                // The lock is held for the whole execute call, including any context a subclass
                // sets up around the function.
                return execute(state.code, arguments, keywords);
            }
        } else {
            getLog().errorf("Code compilation of function \"%s\" failed.", signature);
        }
        return Optional.empty();
    }

    /**
     * Calls the compiled function; subclasses wrap this call in their session or gateway context.
     */
    protected Optional<PyObject> execute(ScriptFunction func, PyObject[] arguments, String[] keywords) {
        try {
            // A non-empty keywords array selects the keyword call, which pairs the names with the
            // trailing arguments; an empty array runs positionally. Exceptions other than
            // JythonExecException propagate to the caller.
            return Optional.of(keywords.length > 0 ? func.invoke(arguments, keywords) : func.invoke(arguments));
        } catch (JythonExecException e) {
            logWarn(String.format("Error running %s: %s", getDescription(), e.getMessage()), e);
            return Optional.empty();
        }
    }

    protected ScriptManager getScriptManager() {
        return getComponent().getSession().getScriptManager();
    }

    /**
     * Where tag paths in the script resolve from; null when the script has no such location.
     */
    protected PerspectiveTagReferenceLocation getTagReferencePath() {
        return null;
    }

    protected String getDescription() {
        // For example, qualified path "root/Button" and signature "onClick(self, event)" give
        // "root/Button.onClick(self, event)".
        return String.format("%s.%s", getComponent().getQualifiedPath(), signature);
    }

    protected void logWarn(String message, Throwable error) {
        // The warning goes to the gateway log and, through the session, to the Designer, so
        // compile and runtime errors reach both.
        getLog().warn(message, error);
        getComponent().getSession().sendErrorToDesigner(message, error);
    }

    public static QualifiedValue py2qualified(PyObject object) {
        Object javaValue = object.__tojava__(Object.class);

        // The branch order matters. A Dataset is kept whole before any sequence check could split
        // it, and the wrapper types are caught before the generic sequence test.
        if (javaValue instanceof Dataset) {
            return new BasicQualifiedValue(javaValue);
        } else if (object instanceof PyDictionary) {
            PyDictionary dictionary = ((PyDictionary) object);
            Map<PyObject, PyObject> map = dictionary.getMap();
            // Keys become strings and values are converted recursively. Two keys with the same
            // string form make Collectors.toMap throw IllegalStateException.
            Map<String, QualifiedValue> newMap = map.entrySet().stream()
                .collect(Collectors.toMap(
                    e -> TypeUtilities.toString(e.getKey()),
                    e -> py2qualified(e.getValue())
                ));
            return new BasicQualifiedValue(newMap);
        } else if (object instanceof PropertyTreeScriptWrapper.ObjectWrapper) {
            PropertyTreeScriptWrapper.ObjectWrapper wrapper = ((PropertyTreeScriptWrapper.ObjectWrapper) object);
            // The wrappers are unwrapped to their underlying map or array as is, without recursing
            // into their contents.
            return new BasicQualifiedValue(wrapper.map);
        } else if (object instanceof PropertyTreeScriptWrapper.ArrayWrapper) {
            PropertyTreeScriptWrapper.ArrayWrapper wrapper = ((PropertyTreeScriptWrapper.ArrayWrapper) object);
            return new BasicQualifiedValue(wrapper.array);
        } else if (object instanceof DotReferenceJythonMap) {
            return new BasicQualifiedValue(((DotReferenceJythonMap) object).getRawMap());
        } else if (PyUtilities.isSequence(object) && !object.isMappingType()) {
            int len = object.__len__();
            QualifiedValue[] array = new QualifiedValue[len];
            for (int i = 0; i < len; i++) {
                array[i] = py2qualified(object.__finditem__(i));
            }
            return new BasicQualifiedValue(array);
        } else if (javaValue instanceof QualifiedValue) {
            // A value that is already qualified is returned unchanged rather than wrapped a second
            // time.
            return (QualifiedValue) javaValue;
        } else {
            return new BasicQualifiedValue(javaValue);
        }
    }

}

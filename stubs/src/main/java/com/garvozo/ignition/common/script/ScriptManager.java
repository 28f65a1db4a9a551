// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptManager (not in the repository).
package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import java.util.LinkedHashMap;
import java.util.Map;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyModule;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/** Runs Jython code and functions. */
public class ScriptManager {

    /** Set while a script runs on behalf of a web session rather than a gateway scope. */
    public static final ThreadLocal<Boolean> EDGE_SCRIPT_BYPASS = ThreadLocal.withInitial(() -> false);

    /** Names for code run with this map as both its globals and locals: the script modules, as in the globals map. */
    public PyStringMap createLocalsMap() {
        return createGlobalsMap();
    }

    public void runCode(PyCode code, PyStringMap globals, PyStringMap locals) throws JythonExecException {
        try {
            Py.runCode(code, locals, globals);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    public PyObject runFunction(PyObject function, PyObject... args) throws JythonExecException {
        try {
            return function.__call__(args);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }

    private final Timer compileTimer = new Timer();
    private final Map<String, Object> scriptModules = new LinkedHashMap<>();
    private final Map<String, Object> projectScriptModules = new LinkedHashMap<>();

    public ScriptManager() {
    }

    /** A manager with the same script modules (not project library modules) as the given one. */
    public ScriptManager(ScriptManager other) {
        synchronized (other) {
            scriptModules.putAll(other.scriptModules);
        }
    }

    /** Makes the public methods of functions callable from scripts under the dotted path, e.g. "system.util". */
    public synchronized void addScriptModule(String path, Object functions, PropertiesFileDocProvider docProvider) {
        scriptModules.put(path, functions);
    }

    /** Adds a project library module (a compiled module or namespace object) under its dotted path. */
    public synchronized void addProjectScriptModule(String path, Object module) {
        projectScriptModules.put(path, module);
    }

    public synchronized void clearProjectScriptModules() {
        projectScriptModules.clear();
    }

    public Timer.Context beginCompileTimer() {
        return compileTimer.time();
    }

    /**
     * Globals for a script: the registered modules as nested Python modules under their first path part
     * (system.perspective.x becomes the attribute chain of the "system" module).
     */
    public synchronized PyStringMap createGlobalsMap() {
        PyStringMap globals = new PyStringMap();
        Map<String, Object> all = new LinkedHashMap<>(scriptModules);
        all.putAll(projectScriptModules);
        all.forEach((path, functions) -> {
            String[] parts = path.split("\\.");
            PyObject parent = globals.__finditem__(parts[0]);
            if (parts.length == 1) {
                globals.__setitem__(parts[0], Py.java2py(functions));
                return;
            }
            if (parent == null) {
                parent = new PyModule(parts[0]);
                globals.__setitem__(parts[0], parent);
            }
            for (int i = 1; i < parts.length - 1; i++) {
                PyObject child = parent.__findattr__(parts[i]);
                if (child == null) {
                    child = new PyModule(parts[i]);
                    parent.__setattr__(parts[i], child);
                }
                parent = child;
            }
            String name = parts[parts.length - 1];
            if (functions instanceof PyObject) {
                parent.__setattr__(name, (PyObject) functions);
                return;
            }
            // a module of the object's public methods, so a deeper path (system.perspective.workstation) can sit beside them
            PyObject module = parent.__findattr__(name);
            if (!(module instanceof PyModule)) {
                module = new PyModule(name);
                parent.__setattr__(name, module);
            }
            PyObject wrapped = Py.java2py(functions);
            for (java.lang.reflect.Method method : functions.getClass().getMethods()) {
                if (method.getDeclaringClass() != Object.class) {
                    module.__setattr__(method.getName(), wrapped.__getattr__(method.getName()));
                }
            }
        });
        return globals;
    }

    /**
     * Compiles source holding one top-level function definition ("def f(a, b):\n    ...") and returns that
     * function, run against globals holding the registered script modules.
     */
    public ScriptFunction compileFunction(String source) throws JythonExecException {
        PyStringMap globals = createGlobalsMap();
        PyStringMap locals = new PyStringMap();
        try (Timer.Context ignored = beginCompileTimer()) {
            PyCode code = Py.compile_flags(source, "<function>", CompileMode.exec, CompilerFlags.getCompilerFlags());
            Py.runCode(code, locals, globals);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
        for (PyObject value : locals.values().asIterable()) {
            if (value instanceof PyFunction) {
                return new ScriptFunction(value);
            }
        }
        throw new JythonExecException(Py.SyntaxError("no function defined in: " + source));
    }
}

/*
 * Holds a component model's named custom methods and turns each into a Python method bound to that
 * model. setConfig rebuilds the name-to-method map from a script config, and find compiles a
 * method the first time it is asked for. It compiles again whenever the session's script manager
 * differs from the one used last time. Compiling wraps the configured body in a def, runs it in a
 * fresh locals map, and binds the resulting function to the model, so the model arrives as the
 * first argument.
 */
package com.garvozo.perspective.gateway.model;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.perspective.common.config.CustomMethodConfig;
import com.garvozo.perspective.common.config.ScriptConfig;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyMethod;
import org.python.core.PyStringMap;

public class CustomMethodCollection {

    private final ComponentModel model;
    private Map<String, CustomMethod> customMethods;

    public CustomMethodCollection(ComponentModel model, ScriptConfig scriptConfig) {
        this.model = model;
        setConfig(scriptConfig);
    }

    public void setConfig(ScriptConfig scriptConfig) {
        if (scriptConfig != null && scriptConfig.customMethods != null && !scriptConfig.customMethods.isEmpty()) {
            // When two configs share a name, the merge function keeps the first. Building new
            // CustomMethod objects also drops every previously compiled method, so each one
            // compiles again on its next find.
            customMethods = scriptConfig.customMethods.stream().collect(Collectors.toMap(c -> c.name, methodConfig -> new CustomMethod(methodConfig), (m1, m2) -> m1));
        } else {
            // A null map stands for "no methods"; find and get both check for it.
            customMethods = null;
        }
    }

    public Optional<PyMethod> find(String methodName) {
        if (customMethods != null) {
            CustomMethod customMethod = customMethods.get(methodName);
            if (customMethod != null) {
                // customMethod.get() returns null when compilation failed, which gives an empty
                // Optional here. The failure is not cached, so the next call tries to compile
                // again.
                return Optional.ofNullable(customMethod.get());
            }
        }

        return Optional.empty();
    }

    public Optional<CustomMethod> get(String methodName) {
        // Looks up the wrapper only and never compiles; empty when no methods are configured or
        // the name is unknown.
        return Optional.ofNullable(customMethods).map(methods -> methods.get(methodName));
    }

    protected class CustomMethod {
        protected final CustomMethodConfig config;
        private ScriptManager scriptManager;
        /**
         * Cached compiled method, valid only for the scriptManager stored beside it.
         */
        private PyMethod method;

        CustomMethod(CustomMethodConfig config) {
            this.config = config;
        }

        /**
         * Synchronized so concurrent callers for the same method never compile it twice or see a
         * half-updated pair of scriptManager and method.
         */
        @Nullable
        synchronized PyMethod get() {
            ScriptManager sm = model.getSession().getScriptManager();

            // Recompile when nothing is cached yet or the session's script manager has changed
            if (method == null || sm != scriptManager) {
                scriptManager = sm;
                method = compile(sm).orElse(null);
            }

            return method;
        }

        Optional<PyMethod> compile(ScriptManager sm) {
            // The config's script is appended as-is after the def line, so its lines must already
            // be indented as the function body.
            String script = String.format("def %s:\n%s", config.getSignature(), config.script);
            PyCode compiledScript;

            // The try-with-resources closes the compile timer even when compilation throws.
            try (Timer.Context ignored = sm.beginCompileTimer()) {
                compiledScript = Py.compile_flags(
                    script,
                    "<custom-method " + config.name + ">",
                    CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256)
                );
            } catch (PyException e) {
                model.getLogger().warnf("Unable to compile custom method %s", config.name, e);

                return Optional.empty();
            }

            // Executing the def in a fresh locals map defines the function there under
            // config.name, which is then read back below.
            PyStringMap locals = sm.createLocalsMap();

            try {
                sm.runCode(compiledScript, locals, locals);

                // The PyMethod has the model as its instance and ComponentModel as its class, so
                // the function's first parameter receives this model.
                return Optional.of(
                    new PyMethod(
                        locals.get(Py.newStringOrUnicode(config.name)),
                        Py.java2py(model),
                        Py.java2py(ComponentModel.class)
                    )
                );
            } catch (PyException | JythonExecException e) {
                // Errors raised while running the def are logged with the same compile-failure
                // message.
                model.getLogger().warnf("Unable to compile custom method %s", config.name, e);

                return Optional.empty();
            }
        }
    }
}

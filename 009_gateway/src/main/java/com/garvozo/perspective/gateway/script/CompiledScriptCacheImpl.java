/*
 * Compiles Jython script text into PyCode and memoizes the result in a Guava loading cache keyed
 * by project name, filename and script text. Entries expire one minute after their last access.
 * Compilation runs inside the cache loader, timed by the project's script manager when one exists.
 * Compile errors are unwrapped from Guava's exception so callers see the original PyException.
 */
package com.garvozo.perspective.gateway.script;

import com.codahale.metrics.Timer;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.gateway.api.CompiledScriptCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Triple;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;

public class CompiledScriptCacheImpl implements CompiledScriptCache {

    private final GatewayContext context;

    public CompiledScriptCacheImpl(GatewayContext context) {
        this.context = context;
    }

    /**
     * The full script text is part of the key, so an edited script gets a new entry instead of
     * stale code, and the old entry ages out.
     */
    private final LoadingCache<Triple<String, String, String>, PyCode> cache =
        CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.MINUTES)
            .build(
                new CacheLoader<Triple<String, String, String>, PyCode>() {
                    @Override
                    public PyCode load(Triple<String, String, String> key) throws PyException {
                        String projectName = key.getLeft();
                        String filename = key.getMiddle();
                        String script = key.getRight();

                        ScriptManager sm = context.getProjectManager().getProjectScriptManager(projectName);
                        // A null script manager still compiles the script, only without timing.
                        if (sm != null) {
                            try (Timer.Context ignored = sm.beginCompileTimer()) {
                                return Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
                            }
                        } else {
                            return Py.compile_flags(script, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
                        }
                    }
                }
            );

    @Override
    public PyCode getOrCompile(String projectName, String filename, String script) throws PyException {
        try {
            return cache.get(Triple.of(projectName, filename, script));
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Guava wraps loader failures, and an unchecked PyException arrives as
            // UncheckedExecutionException, so the cause is unwrapped. Other causes become
            // RuntimeException.
            if (e.getCause() instanceof PyException) {
                throw (PyException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Returns compiled Python code for a named script, compiling it when needed; compile errors
 * surface as PyException.
 */
package com.garvozo.perspective.gateway.api;

import org.python.core.PyCode;
import org.python.core.PyException;

public interface CompiledScriptCache {

    PyCode getOrCompile(String name, String script, String eltPath) throws PyException;

}

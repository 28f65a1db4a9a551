/*
 * Invoked with a desired result type, an origin value of that type, and extra arguments.
 */
package com.garvozo.perspective.gateway.api;

public interface ExtensionFunction {

    <T> T invoke(Class<T> desiredType, T origin, Object... args);

}

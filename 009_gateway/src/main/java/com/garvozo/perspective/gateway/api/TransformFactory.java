/*
 * Builds a Transform from a binding context and a JSON config, and may throw
 * ConfigurationException.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigurationException;

@FunctionalInterface
public interface TransformFactory {
    Transform create(BindingContext context, JsonObject config)
        throws ConfigurationException;
}

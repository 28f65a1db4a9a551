/*
 * Groups custom methods, message handlers and extension functions as three nullable lists, with
 * equality and hashing over all three.
 */
package com.garvozo.perspective.common.config;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class ScriptConfig {

    public List<CustomMethodConfig> customMethods;

    public List<MessageHandlerConfig> messageHandlers;

    public List<ExtensionFunctionConfig> extensionFunctions;

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a null argument gives false.
        if (obj instanceof ScriptConfig) {
            ScriptConfig that = (ScriptConfig) obj;
            return new EqualsBuilder()
                .append(customMethods, that.customMethods)
                .append(messageHandlers, that.messageHandlers)
                .append(extensionFunctions, that.extensionFunctions)
                .build();
        }
        else {
            return false;
        }
    }

    public boolean isEmpty() {
        // Null and empty lists count the same here, though equals does not: a config with a null
        // list and one with an empty list are unequal, while both report empty.
        return (customMethods == null || customMethods.isEmpty()) &&
               (messageHandlers == null || messageHandlers.isEmpty()) &&
               (extensionFunctions == null || extensionFunctions.isEmpty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(customMethods, messageHandlers, extensionFunctions);
    }
}

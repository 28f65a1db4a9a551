/*
 * Message that opens a binding edit session. It names the component path and target property and
 * supplies the initial binding configuration. The id it carries is the same kind of UUID that the
 * stop, value-update and config-updated messages carry.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;

import java.util.UUID;

public class BindingEditStart {

    public static final String PROTOCOL = "binding-edit-start";

    /**
     * Identifies this edit session in the messages that follow.
     */
    public final UUID id;
    public final String componentPath;
    public final PropertyKey targetProperty;
    public final BindingConfig initialConfig;

    public BindingEditStart(UUID id, String componentPath, PropertyKey targetProperty, BindingConfig initialConfig) {
        this.id = id;
        this.componentPath = componentPath;
        this.targetProperty = targetProperty;

        this.initialConfig = initialConfig;
    }
}

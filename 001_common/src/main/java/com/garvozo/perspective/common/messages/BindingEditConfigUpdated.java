/*
 * Message carrying a replacement BindingConfig for the binding edit session identified by id,
 * under the "binding-edit-config-updated" protocol.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.config.BindingConfig;

import java.util.UUID;

public class BindingEditConfigUpdated {
    public static final String PROTOCOL = "binding-edit-config-updated";

    public final UUID id;
    public final BindingConfig newConfig;

    public BindingEditConfigUpdated(UUID id, BindingConfig newConfig) {
        this.id = id;
        this.newConfig = newConfig;
    }
}

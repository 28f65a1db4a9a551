/*
 * Message that closes the binding edit session with the given id.
 */
package com.garvozo.perspective.common.messages;

import java.util.UUID;

public class BindingEditStop {

    public static final String PROTOCOL = "binding-edit-stop";

    public final UUID id;

    public BindingEditStop(UUID id) {
        this.id = id;
    }
}

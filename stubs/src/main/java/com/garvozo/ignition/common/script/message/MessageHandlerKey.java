// Stand-in for the host platform's com.garvozo.ignition.common.script.message.MessageHandlerKey (not in the repository).
package com.garvozo.ignition.common.script.message;

import java.util.Objects;

/** Names a message handler; handlers are told apart by name alone. */
public class MessageHandlerKey {

    private String name;
    private boolean enabled = true;

    public MessageHandlerKey() {
    }

    public MessageHandlerKey(MessageHandlerKey copy) {
        this.name = copy.name;
        this.enabled = copy.enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageHandlerKey && Objects.equals(name, ((MessageHandlerKey) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

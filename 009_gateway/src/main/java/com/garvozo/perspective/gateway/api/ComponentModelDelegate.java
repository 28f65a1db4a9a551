package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Gateway-side implementation of a ComponentModelDelegate.
 */
public abstract class ComponentModelDelegate extends AbstractLifecycle {

    /**
     * Gateway-side companion of a component, tied to its lifecycle and sharing its logger.
     */
    protected final Component component;
    protected final LoggerEx log;
    private final Set<String> scriptCallableMethods;


    protected ComponentModelDelegate(Component component) {
        this.component = component;
        this.log = this.component.getLogger();

        // Only public methods are found, inherited ones included, because getMethods() is used.
        // They are collected by name, so overloads merge into one entry.
        this.scriptCallableMethods = Arrays.stream(this.getClass().getMethods())
            .filter(method -> method.isAnnotationPresent(ScriptCallable.class))
            .map(Method::getName)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Called during an {@link EventFiredMsg} that bears the component model's name.
     * Implementations should call {@code super()} if not handling the event,
     * and should not call {@code super()} if they are handling and consuming it.
     *
     * @param message the message that bears an event for the subclass
     */
    public void handleEvent(EventFiredMsg message) {
        // Base behaviour only logs at info level. Subclasses that consume the event should not
        // call super.
        log.infof("%s event received by component model delegate for %s", message.getEventName(), component.getName());
    }

    /**
     * Sends an event to be invoked in the client.
     * @param eventName the name of the event
     * @param event the Javascript accessible object describing the event details
     */
    public void fireEvent(String eventName, JsonObject event) {
        // Model events always go out under the "model" event category.
        component.fireEvent("model", eventName, event);
    }

    public final Set<String> getScriptCallableMethods() {
        return scriptCallableMethods;
    }
}

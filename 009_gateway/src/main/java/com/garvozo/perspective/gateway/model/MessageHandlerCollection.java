/*
 * Runs a component's configured message-handler scripts when matching user-scope messages arrive.
 * setConfig stops and discards the current handlers and builds one per handler config. It starts
 * the new handlers only if the collection is already running, and the collection's own startup and
 * shutdown start or stop all handlers. Starting and stopping handlers requires the session queue,
 * which requireInQueue checks. Each handler subscribes to the session, page or view event manager
 * according to its scope flags. When an event's message type matches its configured type, it
 * submits the script, with the component and the payload, to the context's executor service.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.perspective.common.config.MessageHandlerConfig;
import com.garvozo.perspective.common.config.ScriptConfig;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.event.UserScopeMessageEvent;
import com.garvozo.perspective.gateway.script.ScriptFunctionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;

public class MessageHandlerCollection extends AbstractLifecycle {

    private final ComponentModel model;
    private final List<MessageHandlerImpl> handlers = new ArrayList<>();

    public MessageHandlerCollection(ComponentModel model, ScriptConfig config) {
        this.model = model;
        setConfig(config);
    }

    public void setConfig(ScriptConfig config) {
        // shutdownHandlers checks the session queue even when the list is empty, so the
        // constructor, which calls setConfig, must also run in the session queue.
        shutdownHandlers();

        // A null config or a null handler list leaves the collection with no handlers.
        if (config != null && config.messageHandlers != null) {

            config.messageHandlers.forEach(handlerConfig ->
                handlers.add(new MessageHandlerImpl(handlerConfig)));
        }

        // Before the collection starts, handlers are only built; onStartup starts them later.
        if (isRunning())
            startupHandlers();
    }

    private void startupHandlers() {
        model.getSession().queue().requireInQueue();
        handlers.forEach(MessageHandlerImpl::startup);
    }

    private void shutdownHandlers() {
        model.getSession().queue().requireInQueue();
        handlers.forEach(MessageHandlerImpl::shutdown);
        // Clearing the list keeps handlers that were already stopped from being started again by a
        // later setConfig.
        handlers.clear();
    }

    @Override
    protected void onStartup() {
        startupHandlers();
    }

    @Override
    protected void onShutdown() {
        shutdownHandlers();
    }

    private class MessageHandlerImpl extends AbstractLifecycle {

        private final MessageHandlerConfig config;
        private final ScriptFunctionHelper script;

        private EventManager.Subscription sessionScopeSubscription;
        private EventManager.Subscription pageScopeSubscription;
        private EventManager.Subscription viewScopeSubscription;

        private MessageHandlerImpl(MessageHandlerConfig config) {
            this.config = config;

            // The signature string fixes the script's parameters as self and payload, matching the
            // two arguments passed in onMessageReceived.
            this.script = new ScriptFunctionHelper("onMessageReceived(self, payload)", config.script) {
                @Override
                protected Component getComponent() {
                    return model;
                }

                @Override
                public Optional<PyObject> invoke(PyObject... arguments) {
                    // The script runs on the executor, so invoke returns empty at once and the
                    // script's result is never seen by the caller.
                    model.getSession().getPerspectiveContext().getExecutorService().submit(() -> super.invoke(arguments));
                    return Optional.empty();
                }
            };
        }

        @Override
        protected void onStartup() {
            if (config.sessionScope)
                sessionScopeSubscription = model.getSession().getEventManager().subscribe(UserScopeMessageEvent.class, this::onMessageReceived);

            // Page and view scopes are skipped when the component has no page or view, while the
            // session scope always subscribes when its flag is set.
            if (config.pageScope && model.getPage() != null)
                pageScopeSubscription = model.getPage().getPageEventManager().subscribe(UserScopeMessageEvent.class, this::onMessageReceived);

            if (config.viewScope && model.getView() != null)
                viewScopeSubscription = model.getView().getViewEventManager().subscribe(UserScopeMessageEvent.class, this::onMessageReceived);
        }

        @Override
        protected void onShutdown() {
            // Each removal checks both the flag and null, because a page or view scope flag can be
            // set without a subscription ever having been made.
            if (config.sessionScope) {
                Optional.ofNullable(sessionScopeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
            }
            if (config.pageScope) {
                Optional.ofNullable(pageScopeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
            }
            if (config.viewScope) {
                Optional.ofNullable(viewScopeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
            }
        }

        private void onMessageReceived(final UserScopeMessageEvent event) {
            // Objects.equals makes a null configured type match only events whose type is also
            // null.
            if (Objects.equals(config.messageType, event.getMessageType())) {
                script.invoke(Py.java2py(model), event.getPayload());
            }
        }
    }
}

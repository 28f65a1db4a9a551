/*
 * Collects an element's configured event actions under (event group, event name) keys and
 * dispatches fired events to them. init builds one ActionSequence per key from the enabled action
 * configs: gateway-scoped ("G") actions are created through the session's action registry, while
 * any other scope only marks the sequence as needing the client. fireEvent queues the gateway
 * actions and sends an "event-fired" message to the page when client actions exist.
 * executeGatewayScopedActions handles events reported by the browser and runs only the gateway
 * part. startup starts actions before firing system/onStartup, and shutdown fires
 * system/onShutdown before shutting the sequences down.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.gateway.action.ActionContextImpl;
import com.garvozo.perspective.gateway.action.ActionDeniedException;
import com.garvozo.perspective.gateway.action.ActionRegistryImpl;
import com.garvozo.perspective.gateway.api.Action;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.threading.BlockingCancelableTask;
import com.garvozo.perspective.gateway.threading.BlockingTaskQueue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.python.core.Py;
import org.python.core.PyObject;

class ActionCollection {

    /**
     * Element that owns these events; its session supplies the registry, executor, scheduler and
     * shared Gson, and its view and page receive client messages.
     */
    private final PerspectiveElement eventSource;

    /**
     * Left of the key is the event group, right is the event name; null when there is no event
     * config, and findActions treats null as "no actions".
     */
    protected Map<Pair<String, String>, ActionSequence> actions;

    public ActionCollection(PerspectiveElement eventSource, EventConfig config) {
        this.eventSource = eventSource;

        init(config);
    }

    /**
     * Actions are started before onStartup is fired so that handlers for that event run against
     * started actions.
     */
    void startup() {
        if (actions != null) {
            actions.values().forEach(ActionSequence::startup);
        }

        fireEvent("system", "onStartup", null);
    }

    void shutdown() {
        fireEvent("system", "onShutdown", null);

        if (actions != null) {
            actions.values().forEach(ActionSequence::shutdown);
        }
    }

    /**
     * Every enabled entry is appended to its key's sequence in the order the config yields it, and
     * that list order is the run order.
     */
    protected void init(final EventConfig config) {
        if (config == null || config.eventGroups.isEmpty()) {
            this.actions = null;
            return;
        }

        // The cast throws ClassCastException if the session's registry is any other
        // implementation.
        var actionRegistry = (ActionRegistryImpl) eventSource.getSession().getPerspectiveContext().getActionRegistry();

        // build up our map of actions.
        // these are not thread safe
        var actions = new HashMap<Pair<String, String>, ActionSequence>();

        // Disabled entries are skipped entirely, so an event whose actions are all disabled gets
        // no sequence and firing it does nothing.
        config.eventGroups.forEach((groupName, eventMap) -> eventMap.entries().stream()
            .filter(entry -> entry.getValue().isEnabled())
            .forEach(entry -> {
                final var eventKey = Pair.of(groupName, entry.getKey());

                // Get-or-create keeps exactly one sequence (and one task queue) per key, shared by
                // all of that key's enabled entries.
                var sequence = actions.get(eventKey);
                if (sequence == null) {
                    sequence = new ActionSequence();
                    actions.put(eventKey, sequence);
                }

                var actionConfig = entry.getValue();
                // Any scope other than G is run in the browser, so the gateway only records that a
                // client message is needed.
                if (actionConfig.scope == ActionConfig.ActionScope.G) {
                    var action = actionRegistry.createAction(new ActionContextImpl(groupName, entry.getKey(), eventSource, actionConfig));
                    sequence.addAction(action);
                } else {
                    sequence.setClientActionsRequired();
                }
            }));

        // save our actions
        this.actions = actions;
    }

    /**
     * runActions only submits to the queue, so the client message below can go out before the
     * gateway actions have finished.
     */
    public void fireEvent(@Nonnull String eventType, @Nonnull String eventName, @Nullable Object eventObject) {
        var key = Pair.of(eventType, eventName);
        eventSource.getLogger().tracef("Event '%s' fired from gateway.", key);

        findActions(key).ifPresent(sequence -> {
            if (sequence.isGatewayActionsRequired()) {
                sequence.runActions(key, eventObject);
            }

            if (sequence.isClientActionsRequired()) {
                var view = eventSource.getView();
                // Returning here skips only the client part; gateway actions were already
                // submitted above.
                if (view == null) {
                    eventSource.getLogger().warnf("Cannot fire client actions for element outside of view.");
                    return;
                }

                Gson gson = eventSource.getSession().getPerspectiveContext().getSharedGson();

                // convert to json
                JsonObject eventObjectJson = (eventObject == null ? new JsonObject()
                    : gson.toJsonTree(eventObject).getAsJsonObject());

                // build final message
                String componentAddress = "";
                if (eventSource instanceof Component) {
                    componentAddress = ((Component) eventSource).getComponentAddressPath();
                }

                EventFiredMsg message = new EventFiredMsg(
                    eventSource.getView().getId().toString(),
                    componentAddress,
                    eventType,
                    eventName,
                    eventObjectJson);

                String payload = gson.toJson(message);

                Page page = eventSource.getView().getPage();
                assert page != null;
                try {
                    page.send("event-fired", payload);
                } catch (IOException e) {
                    eventSource.getLogger().warnf(
                        "Unable to fire client actions for event %s", key, e);
                }
            }
        });
    }

    /**
     * The browser has already run the client-scoped actions, so only sequences with gateway
     * actions are run here.
     */
    public void executeGatewayScopedActions(String eventType, String eventName, Object eventObject) {
        final Pair<String, String> key = Pair.of(eventType, eventName);
        eventSource.getLogger().tracef("Event '%s' fired from browser.", key);

        findActions(key)
            .filter(ActionSequence::isGatewayActionsRequired)
            .ifPresent(sequence -> sequence.runActions(key, eventObject));
    }

    private Optional<ActionSequence> findActions(final Pair<String, String> key) {
        if (actions != null) {
            return Optional.ofNullable(actions.get(key));
        }
        return Optional.empty();
    }

    /**
     * Inner class because the constructor reads the outer eventSource to build its queue from the
     * session's executor and scheduler.
     */
    class ActionSequence {

        final List<Action> actions;
        final BlockingTaskQueue queue;

        /**
         * Set once during init and never cleared.
         */
        boolean clientActionsRequired;

        ActionSequence() {
            this.actions = new LinkedList<>();
            this.queue = BlockingTaskQueue.newBuilder()
                .executor(eventSource.getSession().getPerspectiveContext().getExecutorService())
                .scheduler(eventSource.getSession().getPerspectiveContext().getScheduler())
                .infiniteTimeout()
                .build();

            this.clientActionsRequired = false;
        }

        void startup() {
            this.actions.forEach(Action::startup);
        }

        void shutdown() {
            // Actions and the queue are shut down only after the runs already on the queue, so a
            // run that is still pending meets live actions.
            this.queue.submit(new BlockingCancelableTask<Void>() {
                @Override
                public Void call() {
                    return null;
                }

                @Override
                public void cancel() {
                }
            }).whenComplete((v, t) -> {
                // whenComplete runs whether the no-op task succeeds or fails, so actions and the
                // queue are shut down in either case.
                this.actions.forEach(Action::shutdown);
                this.queue.shutdown();
            });
        }

        void addAction(final Action action) {
            this.actions.add(action);
        }

        void setClientActionsRequired() {
            clientActionsRequired = true;
        }

        public boolean isClientActionsRequired() {
            return clientActionsRequired;
        }

        public boolean isGatewayActionsRequired() {
            // True when init added at least one G-scoped action.
            return actions.size() > 0;
        }

        /**
         * Returns right after submitting; because call() catches every Throwable from the actions,
         * a failure seen here comes from outside the action bodies.
         */
        void runActions(Pair<String, String> eventKey, Object eventObject) {
            queue.submit(new ExecuteActionsTask(eventKey, eventObject))
                .whenComplete((v, t) -> {
                    if (t != null) {
                        eventSource.getLogger()
                            .debugf("Action sequence for event '%s' completed exceptionally.", eventKey, t);
                    }
                });
        }

        /**
         * One run of the whole action list for a single event object; cancel stops it between
         * actions and interrupts the running one.
         */
        private class ExecuteActionsTask implements BlockingCancelableTask<Void> {

            private final Pair<String, String> eventKey;
            private final Object eventObject;

            /**
             * Volatile because cancel is called from a thread other than the worker that reads
             * these fields.
             */
            private volatile boolean keepGoing = true;
            private volatile Thread workerThread = null;

            private ExecuteActionsTask(final Pair<String, String> eventKey, final Object eventObject) {
                this.eventKey = eventKey;
                this.eventObject = eventObject;
            }

            /**
             * Sends the event type, event name and element name so the client can tell which event
             * was denied.
             */
            private void notifyActionDenied(@Nonnull final Page page) {
                final JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("eventType", eventKey.getKey());
                jsonObject.addProperty("eventName", eventKey.getValue());
                jsonObject.addProperty("elementName", eventSource.getName());

                try {
                    page.send("action-denied", jsonObject.toString());
                } catch (final IOException e) {
                    eventSource.getLogger().warnf("Unable to notify the client of a denied action '%s'", jsonObject.toString(), e);
                }
            }

            @Override
            public Void call() {
                eventSource.mdc(() -> {
                    LoggerEx log = eventSource.getLogger();
                    log.tracef("Running %d actions for event '%s'", actions.size(), eventKey);
                    final long start = System.nanoTime();

                    // Recorded so cancel can interrupt the worker; if cancel arrives before this
                    // line, keepGoing is already false and no action runs.
                    workerThread = Thread.currentThread();

                    try {
                        // Converted once; the same PyObject is passed to every action in list
                        // order.
                        PyObject pyEvent = Py.java2py(eventObject);

                        Iterator<Action> iterator = actions.iterator();
                        // keepGoing is checked only before each action, so a cancel during an
                        // action relies on the interrupt to stop it.
                        while (keepGoing && iterator.hasNext()) {
                            Action action = iterator.next();
                            action.runAction(pyEvent);
                        }

                        long duration = System.nanoTime() - start;
                        // log some stats
                        log.tracef("Ran %d actions for event '%s', total time: %dms",
                            actions.size(), eventKey, TimeUnit.NANOSECONDS.toMillis(duration));
                    } catch (ActionDeniedException e) {
                        // A denied action ends the loop, so the remaining actions are skipped; the
                        // client is told only if the element has a page.
                        log.debug("Error running actions.", e);
                        final Page page = eventSource.getPage();
                        Optional.ofNullable(page).ifPresent(this::notifyActionDenied);
                    } catch (Throwable t) {
                        // Any other failure, including Errors, is logged and likewise skips the
                        // rest of the actions.
                        log.warn("Error running actions.", t);
                    }
                });
                return null;
            }

            @Override
            public void cancel() {
                keepGoing = false;

                Thread worker = workerThread;
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
    }
}

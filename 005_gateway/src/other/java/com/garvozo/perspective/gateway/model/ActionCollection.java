/*
 * Builds, for each enabled (event group, event name) pair in an EventConfig, an ActionSequence
 * that holds the gateway-scoped actions made by the session's action registry and a flag for any
 * other-scoped actions. fireEvent queues the gateway actions to run asynchronously and, when
 * client actions exist, serializes the event and sends an "event-fired" message to the view's
 * page. executeGatewayScopedActions serves browser-fired events and runs only gateway actions.
 * startup starts all actions before firing system/onStartup, and shutdown fires system/onShutdown
 * before queuing each sequence's shutdown. AutoCloseable event objects are closed after the
 * gateway run finishes, or at once when no gateway run uses them.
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
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.threading.BlockingCancelableTask;
import com.garvozo.perspective.gateway.threading.BlockingTaskQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

// The class that can load and run actions for an Event Source.
class ActionCollection {
    /**
     * The element whose session supplies the action registry, executor, scheduler, Gson and view,
     * and whose logger receives all messages here.
     */
    private final PerspectiveElement eventSource;

    // Each event maps to a sequence whose task queue runs its actions one submission at a time
    protected Map<Pair<String, String>, ActionSequence> actions;

    /**
     * The sequences are built here, but no action is started until startup is called.
     */
    public ActionCollection(PerspectiveElement eventSource, EventConfig config) {
        this.eventSource = eventSource;

        init(config);
    }

    /**
     * Actions are started before onStartup is fired, so the startup event runs against started
     * actions.
     */
    void startup() {
        if (actions != null) {
            actions.values().forEach(ActionSequence::startup);
        }

        fireEvent("system", "onStartup", null);
    }

    /**
     * The onShutdown run is queued before each sequence queues its shutdown marker, so it runs
     * while the actions are still live.
     */
    void shutdown() {
        fireEvent("system", "onShutdown", null);

        if (actions != null) {
            actions.values().forEach(ActionSequence::shutdown);
        }
    }

    /**
     * Null config or no groups leaves actions null, which findActions reads as "no sequence".
     * Disabled entries are skipped, so an event whose entries are all disabled gets no sequence.
     * For example, "onClick" with one G entry and one other entry yields one gateway action plus
     * the client flag, and fireEvent then does both.
     */
    protected void init(EventConfig config) {
        if (config == null || config.eventGroups.isEmpty()) {
            actions = null;
            return;
        }
        // The registry is cast to its implementation type because createAction is called on it.
        ActionRegistryImpl actionRegistry = (ActionRegistryImpl) eventSource.getSession()
            .getPerspectiveContext()
            .getActionRegistry();

        // Sequences are collected in a local map and published to the field only once every group
        // is processed.
        Map<Pair<String, String>, ActionSequence> actions = new HashMap<>();

        // Entries sharing a group and event name append to one sequence in iteration order.
        config.eventGroups.forEach((groupName, eventMap) -> {
            eventMap.entries()
                .stream()
                .filter(entry -> entry.getValue().isEnabled())
                .forEach(entry -> {
                    Pair<String, String> eventKey = Pair.of(groupName, entry.getKey());

                    ActionSequence sequence = actions.get(eventKey);
                    if (sequence == null) {
                        sequence = new ActionSequence();
                        actions.put(eventKey, sequence);
                    }

                    ActionConfig actionConfig = entry.getValue();
                    if (actionConfig.scope == ActionConfig.ActionScope.G) {
                        Action action = actionRegistry.createAction(new ActionContextImpl(
                            groupName,
                            entry.getKey(),
                            eventSource,
                            actionConfig
                        ));
                        sequence.addAction(action);
                    } else {
                        sequence.setClientActionsRequired();
                    }
                });
        });

        this.actions = actions;
    }

    /**
     * Runs a sequence of Action Scripts bound to the provided eventType and eventName,
     * entirely asynchronously.
     */
    public void fireEvent(@NonNull String eventType, @NonNull String eventName, @Nullable Object eventObject) {
        Pair<String, String> key = Pair.of(eventType, eventName);

        eventSource.getLogger().tracef("Event '%s' fired from gateway.", key);

        // With no sequence nothing will use the event object, so it is closed right away.
        Optional<ActionSequence> maybeSequence = findActions(key);

        if (maybeSequence.isEmpty()) {
            closeEventObject(eventObject);
            return;
        }

        ActionSequence sequence = maybeSequence.get();

        // When gateway actions run, closing is deferred to the completion handler in runActions.
        if (sequence.isGatewayActionsRequired()) {
            // Gateway-scoped actions exist, run them on the gateway
            sequence.runActions(key, eventObject);
        } else {
            // The event isn't needed by the gateway, so close it now
            closeEventObject(eventObject);
        }

        if (sequence.isClientActionsRequired()) {
            final View view = eventSource.getView();

            if (view == null) {
                eventSource.getLogger().warnf("Cannot fire client actions for element outside of view.");
            } else {
                Gson gson = eventSource.getSession().getPerspectiveContext().getSharedGson();

                // The event object may be null; send an empty object in that case
                JsonObject eventObjectJson = eventObject == null
                    ? new JsonObject()
                    : gson.toJsonTree(eventObject).getAsJsonObject();

                // Elements that are not components send an empty address.
                String componentAddress = "";
                if (eventSource instanceof Component ) {
                    componentAddress = ((Component) eventSource).getComponentAddressPath();
                }

                var message = new EventFiredMsg(
                    eventSource.getView().getId().toString(),
                    componentAddress,
                    eventType,
                    eventName,
                    eventObjectJson
                );

                var payload = gson.toJson(message);

                // With assertions disabled a null page reaches page.send, and the resulting
                // exception is caught below and logged as a warning.
                Page page = (eventSource.getView()).getPage();
                assert page != null;

                // Send failures are logged, not thrown, so the caller of fireEvent is never
                // interrupted by them.
                try {
                    page.send("event-fired", payload);
                } catch (Exception e) {
                    eventSource.getLogger()
                        .warnf("Unable to fire client actions for event %s", key, e);
                }
            }
        }
    }

    /**
     * Only AutoCloseable objects are closed; close failures are logged and swallowed.
     */
    private void closeEventObject(@Nullable Object eventObject) {
        if (eventObject instanceof AutoCloseable autoCloseable) {
            try {
                autoCloseable.close();
            } catch (Exception e) {
                eventSource.getLogger().warnf("Error closing event object", e);
            }
        }
    }

    /**
     * Unlike fireEvent, nothing is sent to the client, and the event object is not closed when no
     * gateway sequence matches.
     */
    public void executeGatewayScopedActions(String eventType, String eventName, Object eventObject) {
        Pair<String, String> key = Pair.of(eventType, eventName);

        eventSource.getLogger().tracef("Event '%s' fired from browser.", key);

        findActions(key)
            .filter(ActionSequence::isGatewayActionsRequired)
            .ifPresent(sequence -> sequence.runActions(key, eventObject));
    }

    private Optional<ActionSequence> findActions(Pair<String, String> key) {
        if (actions != null) {
            return Optional.ofNullable(actions.get(key));
        }

        return Optional.empty();
    }

    /**
     * Each sequence owns its own task queue, built from the session's executor and scheduler with
     * no timeout, so runs of different events do not wait on each other.
     */
    class ActionSequence {
        // Must have ordered iteration
        final List<Action> actions = new LinkedList<>();
        final BlockingTaskQueue queue = BlockingTaskQueue.newBuilder()
            .executor(eventSource.getSession().getPerspectiveContext().getExecutorService())
            .scheduler(eventSource.getSession().getPerspectiveContext().getScheduler())
            .infiniteTimeout()
            .build();

        /**
         * Set by init for any action whose scope is not G.
         */
        boolean clientActionsRequired = false; // == not all actions are G scoped

        void startup() {
            actions.forEach(Action::startup);
        }

        void shutdown() {
            // Actions and the queue are shut down only after the runs already on the queue, so a
            // run that is still pending meets live actions.
            queue.submit(new BlockingCancelableTask<Void>() {
                // An empty marker task; its completion is all that matters.
                @Override
                public Void call() {
                    return null;
                }

                @Override
                public void cancel() {
                }
            }).whenComplete((v, t) -> {
                // whenComplete runs whether the marker succeeds or fails, so actions and the queue
                // are shut down in either case.
                actions.forEach(Action::shutdown);
                queue.shutdown();
            });
        }

        void addAction(Action action) {
            actions.add(action);
        }

        void setClientActionsRequired() {
            clientActionsRequired = true;
        }

        public boolean isClientActionsRequired() {
            return clientActionsRequired;
        }

        /**
         * True as soon as one G-scoped action has been added.
         */
        public boolean isGatewayActionsRequired() {
            return !actions.isEmpty();
        }

        /**
         * The completion handler logs a failed run at debug level and then closes the event
         * object, so the object stays open for the whole run, including when it fails.
         */
        void runActions(Pair<String, String> eventKey, Object eventObject) {
            queue.submit(new ExecuteActionsTask(eventKey, eventObject))
                .whenComplete((v, t) -> {
                    if (t != null) {
                        eventSource.getLogger()
                            .debugf("Action sequence for event '%s' completed exceptionally.", eventKey, t);
                    }

                    closeEventObject(eventObject);
                });
        }

        /**
         * Runs the sequence's actions in list order, all sharing one converted Python event;
         * cancel stops between actions and interrupts the running thread.
         */
        private class ExecuteActionsTask implements BlockingCancelableTask<Void> {
            private final Pair<String, String> eventKey;
            private final Object eventObject;

            // cleared on cancel so the remaining actions are skipped
            private volatile boolean keepGoing = true;

            // handle to the thread; so when cancelled we can interrupt it
            private volatile Thread workerThread = null;

            private ExecuteActionsTask(Pair<String, String> eventKey, Object eventObject) {
                this.eventKey = eventKey;
                this.eventObject = eventObject;
            }

            /**
             * For key ("component", "onClick") the payload is
             * {"eventType":"component","eventName":"onClick","elementName":<element name>}.
             */
            private void notifyActionDenied(@NonNull Page page) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("eventType", eventKey.getKey());
                jsonObject.addProperty("eventName", eventKey.getValue());
                jsonObject.addProperty("elementName", eventSource.getName());

                try {
                    page.send("action-denied", jsonObject.toString());
                } catch (Exception e) {
                    eventSource.getLogger()
                        .warnf("Unable to notify the client of a denied action '%s'", jsonObject.toString(), e);
                }
            }

            @Override
            public Void call() {
                eventSource.mdc(() -> {
                    var log = eventSource.getLogger();
                    log.tracef("Running %d actions for event '%s'", actions.size(), eventKey);
                    final long start = System.nanoTime();

                    // The worker thread is recorded before any action runs, so a cancel during an
                    // action can interrupt it.
                    workerThread = Thread.currentThread();
                    try {
                        // The event is converted once and shared by every action in the run.
                        PyObject pyEvent = Py.java2py(eventObject);

                        Iterator<Action> iterator = actions.iterator();
                        // keepGoing is checked before each action, so a cancel lets the current
                        // action finish unless it reacts to the interrupt. If cancel comes before
                        // call starts, zero actions run. An exception from any action ends the
                        // loop and skips the rest.
                        while (keepGoing && iterator.hasNext()) {
                            Action action = iterator.next();
                            action.runAction(pyEvent);
                        }

                        final var duration = System.nanoTime() - start;
                        log.tracef("Ran %d actions for event '%s', total time: %dms", actions.size(), eventKey, TimeUnit.NANOSECONDS.toMillis(duration));
                    } catch (ActionDeniedException ade) {
                        log.debug("Error running actions.", ade);
                        // handle action denied exceptions
                        Optional.ofNullable(eventSource.getPage()).ifPresent(this::notifyActionDenied);
                    } catch (Throwable t) {
                        log.warn("Error running actions.", t);
                    }
                });

                return null;
            }

            @Override
            public void cancel() {
                // The flag is cleared before the interrupt, so the loop cannot go on to the next
                // action after the current one returns.
                keepGoing = false;
                Thread worker = workerThread;
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
    }
}

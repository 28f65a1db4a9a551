/*
 * Maps each (event group, event name) pair from an event configuration to a sequence of actions
 * for one element, and runs those sequences when events fire. init builds the map once from the
 * configuration: gateway-scoped actions are created through the session's action registry, while
 * any other scope only marks the sequence as needing the client. fireEvent queues the gateway
 * actions on the sequence's own blocking queue and then sends an "event-fired" message to the page
 * for client actions; executeGatewayScopedActions runs only the gateway part. startup starts
 * actions before onStartup fires, and shutdown fires onShutdown before stopping each sequence.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A default collection that stores and handles the action logic for all events.
 */
class ActionCollection {

    /**
     * The element whose session supplies the action registry, executor, scheduler and Gson, and
     * whose view and page receive the client messages.
     */
    private final PerspectiveElement eventSource;
    /**
     * Null when the configuration has no event groups, so each reader checks for null; a
     * configuration whose actions are all disabled yields an empty map instead.
     */
    protected Map<Pair<String, String>, ActionSequence> actions;


    public ActionCollection(PerspectiveElement eventSource, EventConfig config) {
        this.eventSource = eventSource;
        // init runs from the constructor, so an override of init in a subclass runs before that
        // subclass's own fields are set.
        init(config);
    }


    /**
     * Starts up all actions, then fires the onStartup system event.
     */
    void startup() {
        // Actions start before onStartup fires, so the startup event's own actions are already
        // started when they run.
        if(actions != null) {
            actions.values().forEach(ActionSequence::startup);
        }

        fireEvent("system", "onStartup", null);
    }

    /**
     * Fires the onShutdown system event, then shuts down all actions.
     */
    void shutdown() {
        // onShutdown is queued first while actions are still live, and each sequence's shutdown
        // marker then queues behind that run.
        fireEvent("system", "onShutdown", null);
        if(actions != null) {
            actions.values().forEach(ActionSequence::shutdown);
        }
    }

    /**
     * Initialize the action collection by registering a sequence of actions for every event that has enabled actions.
     */
    protected void init(EventConfig config) {
        // A null config or one with no groups leaves actions null and skips the registry lookup
        // entirely.
        if (config == null || config.eventGroups.isEmpty()) {
            actions = null;
            return;
        }

        // The cast requires the context's registry to be the gateway implementation; any other
        // type throws ClassCastException here.
        ActionRegistryImpl actionRegistry = (ActionRegistryImpl) eventSource.getSession()
                .getPerspectiveContext()
                .getActionRegistry();
        // Built in a local map and assigned to the field only after every entry is processed.
        Map<Pair<String, String>, ActionSequence> actions = new HashMap<>();
        // Disabled action configs are filtered out below, so an event whose actions are all
        // disabled gets no sequence at all.
        config.eventGroups.forEach((groupName, eventMap) -> {
            eventMap.entries()
                    .stream()
                    .filter(entry -> entry.getValue().isEnabled())
                    .forEach(entry -> {
                        // Enabled entries with the same group and name share one sequence; for
                        // example two entries for ("system", "onStartup") produce one sequence
                        // holding both, in the order entries() yields them.
                        Pair<String, String> eventKey = Pair.of(groupName, entry.getKey());
                        ActionSequence sequence = actions.get(eventKey);
                        if (sequence == null) {
                            sequence = new ActionSequence();
                            actions.put(eventKey, sequence);
                        }

                        ActionConfig actionConfig = entry.getValue();
                        // Only scope G creates a gateway action; any other scope just flags the
                        // sequence for the client, so one sequence can need both.
                        if (actionConfig.scope == ActionConfig.ActionScope.G) {
                            Action action = actionRegistry.createAction(new ActionContextImpl(
                                    groupName,
                                    entry.getKey(),
                                    eventSource,
                                    actionConfig));
                            sequence.addAction(action);
                        } else {
                            sequence.setClientActionsRequired();
                        }
                    });
        });

        this.actions = actions;
    }

    /**
     * Fire an event using the action collection. This event will run all the actions for this event in sequential
     * order.
     *
     * @param eventType the type of the event (system, window, etc)
     * @param eventName the name of the event (onStartup, onShutdown, etc)
     * @param eventObject an optional event object to supply as an argument to the action scripts.
     */
    public void fireEvent(@Nonnull String eventType, @Nonnull String eventName, @Nullable Object eventObject) {
        // The same (type, name) pair shape that init uses as the map key, so lookups match
        // configured events exactly.
        Pair<String, String> key = Pair.of(eventType, eventName);
        eventSource.getLogger().tracef("Event '%s' fired from gateway.", key);
        findActions(key).ifPresent(sequence -> {
            // Gateway actions are only submitted here, not awaited, so the client message below
            // may be sent before they finish.
            if (sequence.isGatewayActionsRequired()) {
                sequence.runActions(key, eventObject);
            }

            if (sequence.isClientActionsRequired()) {
                View view = eventSource.getView();
                // Without a view there is no page to address, so only the client part is skipped
                // with a warning; gateway actions already queued still run.
                if (view == null) {
                    eventSource.getLogger()
                            .warnf("Cannot fire client actions for element outside of view.");
                    return;
                }

                Gson gson = eventSource.getSession().getPerspectiveContext().getSharedGson();

                // A null event object is sent as {}; a non-null one must serialize to a JSON
                // object, otherwise getAsJsonObject throws, for example for a plain String.
                JsonObject eventObjectJson = (eventObject == null) ?
                        new JsonObject() :
                        gson.toJsonTree(eventObject).getAsJsonObject();
                // Only components carry an address path; any other element sends an empty string.
                String componentAddress = "";
                if (eventSource instanceof Component)
                    componentAddress = ((Component) eventSource).getComponentAddressPath();

                EventFiredMsg message = new EventFiredMsg(
                        eventSource.getView().getId().toString(),
                        componentAddress,
                        eventType,
                        eventName,
                        eventObjectJson);

                String payload = gson.toJson(message);
                Page page = eventSource.getView().getPage();
				// Assertions run only when the JVM enables them; otherwise a null page fails
				// inside the try below and is logged as a warning.
				assert page != null;
				// Send failures are logged and not rethrown, so fireEvent does not throw from the
				// client step.
				try {
                    page.send("event-fired", payload);
                } catch (Exception e) {
                    eventSource.getLogger()
                            .warnf("Unable to fire client actions for event %s", key, e);
                }
            }
        });
    }

    /**
     * Unlike fireEvent, never sends anything to the page; a sequence's client-scoped entries are
     * ignored here.
     */
    public void executeGatewayScopedActions(String eventType, String eventName, Object eventObject) {
        Pair<String, String> key = Pair.of(eventType, eventName);
        eventSource.getLogger().tracef("Event '%s' fired from browser.", key);
        findActions(key)
                .filter(ActionSequence::isGatewayActionsRequired)
                .ifPresent(sequence -> sequence.runActions(key, eventObject));
    }

    /**
     * Look up and return the action sequence for this event if one exists.
     */
    private Optional<ActionSequence> findActions(Pair<String, String> key) {
        // Returns empty both when no config existed and when this event has no enabled actions.
        if (actions != null) {
            return Optional.ofNullable(actions.get(key));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Groups the actions attached to an event so that they can be run in serial.
     */
    class ActionSequence {

        /**
         * Filled only during init; whether it is empty is what isGatewayActionsRequired reports.
         */
        final List<Action> actions = new LinkedList<>();
        /**
         * Each sequence owns its own queue, so runs of one event wait for each other while other
         * events' sequences use separate queues.
         */
        final BlockingTaskQueue queue = BlockingTaskQueue.newBuilder()
                .executor(eventSource.getSession().getPerspectiveContext().getExecutorService())
                .scheduler(eventSource.getSession().getPerspectiveContext().getScheduler())
                .infiniteTimeout()
                .build();

        /**
         * Set when any non-G-scoped enabled action maps to this event and never cleared.
         */
        boolean clientActionsRequired = false;

        void startup() {
            actions.forEach(Action::startup);
        }

        void shutdown() {
            // Actions and the queue are shut down only after the runs already on the queue, so a
            // run that is still pending meets live actions.
            queue.submit(new BlockingCancelableTask<Void>() {
                @Override
                public Void call() {
                    // The no-op task only marks a point in the queue; its completion means earlier
                    // submissions have been handled.
                    return null;
                }

                @Override
                public void cancel() {
                }
            }).whenComplete((v, t) -> {
                // Runs on completion whether the marker finished normally or not, since
                // whenComplete ignores its arguments here.
                actions.forEach(Action::shutdown);
                queue.shutdown();
            });
        }

        void addAction(Action action) {
            actions.add(action);
        }

        void setClientActionsRequired() {
            this.clientActionsRequired = true;
        }

        public boolean isClientActionsRequired() {
            return clientActionsRequired;
        }

        /**
         * True only when at least one G-scoped action was created; a client-only sequence returns
         * false.
         */
        public boolean isGatewayActionsRequired() {
            return !actions.isEmpty();
        }

        /**
         * Submit a task that executes the sequence of actions attached to this event. This is a blocking queue, so
         * only one set of actions will be run at once.
         *
         * @param eventKey the name of the event. Used for logging.
         * @param eventObject the event object to pass in as an argument to the action scripts.
         */
        void runActions(Pair<String, String> eventKey, Object eventObject) {
            // Returns without waiting; errors inside the action loop are already caught and logged
            // by call, so this handler only sees failures that escape it.
            queue.submit(new ExecuteActionsTask(eventKey, eventObject))
                    .whenComplete((v, t) -> {
                        if (t != null) {
                            eventSource.getLogger().debugf("Action sequence for event '%s' completed exceptionally.", eventKey, t);
                        }
                    });
        }

        /**
         * Class to run all the actions for this event in sequential order.
         */
        private class ExecuteActionsTask implements BlockingCancelableTask<Void> {

            private final Pair<String, String> eventKey;
            private final Object eventObject;
            /**
             * Written by cancel on another thread and read before each action, hence volatile;
             * cancelling stops the loop before the next action rather than mid-action.
             */
            private volatile boolean keepGoing = true;
            /**
             * Set when call starts so cancel can interrupt that thread; while it is still null,
             * cancel only clears keepGoing.
             */
            private volatile Thread workerThread = null;

            private ExecuteActionsTask(Pair<String, String> eventKey, Object eventObject) {
                this.eventKey = eventKey;
                this.eventObject = eventObject;
            }

            /**
             * Tells the page which event type, name and element had an action denied; a failed
             * send is logged, not rethrown.
             */
            private void notifyActionDenied(@Nonnull Page page) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("eventType", eventKey.getKey());
                jsonObject.addProperty("eventName", eventKey.getValue());
                jsonObject.addProperty("elementName", eventSource.getName());

                try {
                    page.send("action-denied", jsonObject.toString());
                } catch (Exception e) {
                    eventSource.getLogger().warnf("Unable to notify the client of a denied action '%s'",jsonObject.toString(), e);
                }
            }

            @Override
            public Void call() {
                eventSource.mdc(() -> {
                    LoggerEx log = eventSource.getLogger();
                    log.tracef("Running %d actions for event '%s'", actions.size(), eventKey);
                    long start = System.nanoTime();

                    workerThread = Thread.currentThread();

                    try {
                        // The event object is converted to a Python value once, and that same
                        // value is passed to every action.
                        PyObject pyEvent = Py.java2py(eventObject);

                        Iterator<Action> iterator = actions.iterator();
                        // Actions run strictly in list order; if one throws, the rest are skipped,
                        // because the catches sit outside the loop.
                        while (keepGoing && iterator.hasNext()) {
                            Action action = iterator.next();
                            action.runAction(pyEvent);
                        }

                        // Timing is logged only when every action finished without throwing.
                        long duration = System.nanoTime() - start;
                        log.tracef("Ran %d actions for event '%s', total time: %dms",
                                actions.size(),
                                eventKey,
                                TimeUnit.NANOSECONDS.toMillis(duration));

                    } catch (ActionDeniedException ade) {
                        // A denied action is logged at debug level and reported to the page when
                        // the element has one; other failures below are logged as warnings.
                        log.debug("Error running actions.", ade);
                        Optional.ofNullable(eventSource.getPage())
                                .ifPresent(this::notifyActionDenied);
                    } catch (Throwable t) {
                        // Catching Throwable keeps any failure, including errors, from escaping
                        // call into the queue.
                        log.warn("Error running actions.", t);
                    }
                });
                // The task's result is always null; outcome is visible only through the logs and
                // the page notification.
                return null;
            }

            @Override
            public void cancel() {
                // The flag is cleared before the interrupt, so the loop will not start another
                // action even if the current one ignores the interrupt.
                keepGoing = false;
                // Read once into a local so the null check and the interrupt use the same thread
                // reference.
                Thread worker = workerThread;
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
    }
}

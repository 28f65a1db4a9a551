/*
 * Provides publish/subscribe in which every change to the listener map and every delivery runs as
 * a task on one ExecutionQueue. The plain HashMap and lists depend on that queue for exclusive
 * access. subscribe adds a listener through runOrSubmit, and unsubscribe removes it with a queued
 * task. post queues a task that calls each listener registered under the exact event class, sends
 * any throwable to the exception handler, and then closes events that are AutoCloseable.
 */
package com.garvozo.perspective.gateway.event;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.perspective.gateway.api.EventManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;

/**
 * A queue-driven event pub/sub manager. Relies on an existing {@link ExecutionQueue} in order to guarantee
 * event order and single-threaded execution of event listeners.
 */
public class QueueDrivenEventManager implements EventManager {

    private final ExecutionQueue queue;
    /**
     * Keyed by the Class object and looked up by exact match, so listeners for a supertype are not
     * reached by events of a subtype. Read and written only inside queue tasks.
     */
    private final Map<Object, LinkedList<Listener>> listenerMap = new HashMap<>();
    private final EventManager.ListenerExceptionHandler exceptionHandler;

    public QueueDrivenEventManager(@NonNull ExecutionQueue queue) {
        this(
            queue,
            (t, e) -> LogUtil.getLogger("QueueDrivenEventBus").warnf("Uncaught exception handling '%s'", e.getClass().getSimpleName(), t)
        );
    }

    public QueueDrivenEventManager(@NonNull ExecutionQueue queue,
            EventManager.@NonNull ListenerExceptionHandler exceptionHandler) {
        this.queue = queue;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public <E> @NonNull Subscription subscribe(@NonNull Class<E> eventType, @NonNull Consumer<E> eventConsumer) {
        Listener<E> listener = new Listener<>(eventType, eventConsumer);

        // The add may run later than this call; checking active stops a listener that was
        // unsubscribed in the meantime from being added after its removal task has already run.
        queue.runOrSubmit((FragileRunnable) () -> {
            if (listener.active) {
                LinkedList<Listener> listenerList = listenerMap.computeIfAbsent(eventType, k -> new LinkedList<>());
                listenerList.add(listener);
            }
        });

        return listener::unsubscribe;
    }

    @Override
    public <E> void post(@NonNull E event) {
        // Uses the event's runtime class, so listeners registered under an interface or superclass
        // of that event are not notified.
        post(event.getClass(), event);
    }

    @Override
    public <E> void post(@NonNull Class<E> eventType, @NonNull E event) {
        queue.submit(() -> {
            Optional.ofNullable(this.listenerMap.get(eventType))
                .ifPresent(listenerList -> listenerList.forEach(listener -> {
                    // Catching Throwable lets the remaining listeners still receive the event when
                    // one of them fails.
                    try {
                        listener.eventConsumer.accept(event);
                    } catch (Throwable t) {
                        exceptionHandler.handleProblem(t, event);
                    }
                }));

            // The event is closed only after every listener has returned, so listeners must not
            // keep using it after their call.
            if (event instanceof AutoCloseable closeable) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LogUtil.getLogger("QueueDrivenEventBus").warnf("Error closing event after delivery to listeners", e);
                }
            }
        });
    }

    private class Listener<E> {

        final Class<E> eventType;
        final Consumer<E> eventConsumer;

        private volatile boolean active = true;

        private Listener(Class<E> eventType, Consumer<E> eventConsumer) {
            this.eventType = eventType;
            this.eventConsumer = eventConsumer;
        }

        public void unsubscribe() {
            active = false; // Set volatile field false immediately to prevent asynchronous subscription processing

            // Because removal is queued, events posted before unsubscribe was called are still
            // delivered to this listener.
            queue.submit(() -> {
                Optional.ofNullable(listenerMap.get(eventType))
                    .ifPresent(listenerList -> listenerList.remove(this));
            });
        }
    }
}

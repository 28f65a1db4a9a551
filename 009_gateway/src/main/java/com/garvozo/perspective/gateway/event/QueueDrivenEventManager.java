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

import javax.annotation.Nonnull;

/**
 * A simple, internal {@link EventManager} that uses the provided queue to add subscribers/fire their handlers.
 * <p>
 * Events are queued and fired in order, but not directly in the call stack of the post() method.
 * Handlers are fired in the order subscribers are added.
 * <p>
 * Exceptions thrown by handler methods are trapped and, by default, logged at WARN level. However one listener
 * throwing an exception does not prevent future listeners from getting the event.
 * <p>
 * Do not subclass this class. This class is not designed for extensibility: it may not be
 * okay to override any public APIs.
 */
public class QueueDrivenEventManager implements EventManager {
    /**
     * The listener map is only read or changed from tasks on this queue, which is why a plain
     * HashMap is used.
     */
    private final ExecutionQueue queue;
    private final Map<Object, LinkedList<Listener>> listenerMap = new HashMap<>();
    private final ListenerExceptionHandler exceptionHandler;

    public QueueDrivenEventManager(@Nonnull ExecutionQueue queue) {
        // The default handler logs at WARN with the event's simple class name, and the throwable
        // is passed as the last argument.
        this(queue, (t, e) ->
            LogUtil.getLogger("QueueDrivenEventBus").warnf("Uncaught exception handling '%s'", e.getClass().getSimpleName(), t)
        );
    }

    public QueueDrivenEventManager(@Nonnull ExecutionQueue queue, @Nonnull ListenerExceptionHandler exceptionHandler) {
        this.queue = queue;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    @Nonnull
    public <E> Subscription subscribe(@Nonnull Class<E> eventType, @Nonnull Consumer<E> eventConsumer) {
        Listener<E> listener = new Listener<>(eventType, eventConsumer);

        // Registration is deferred to the queue, so a post already queued before this call will
        // not reach the new listener.
        queue.runOrSubmit((FragileRunnable) () -> {
            // If unsubscribe ran before this task, the listener is never added, so an early
            // unsubscribe cannot leave a stale entry.
            if (listener.active) {
                LinkedList<Listener> listenerList = listenerMap.computeIfAbsent(eventType, key -> new LinkedList<>());
                listenerList.add(listener);
            }
        });

        // The subscription only flips the listener inactive and queues its removal; it may be
        // called more than once.
        return listener::unsubscribe;
    }

    /**
     * Dispatch uses the runtime class exactly, so listeners on a supertype or interface do not
     * receive subclass events.
     */
    @Override
    public <E> void post(@Nonnull E event) {
        //noinspection unchecked
        post((Class<E>) event.getClass(), event);
    }

    @Override
    public <E> void post(@Nonnull Class<E> eventType, @Nonnull E event) {
        // Always queued, never run inline, which keeps events in post order even when called from
        // a queue task.
        queue.submit(() ->
            Optional.ofNullable(listenerMap.get(eventType))
                .ifPresent(listenerList -> listenerList.forEach(listener -> {
                    // Each listener is guarded separately, so one throwing does not stop the rest
                    // from receiving the event.
                    try {
                        //noinspection unchecked
                        listener.eventConsumer.accept((E) event);
                    } catch (Throwable t) {
                        exceptionHandler.handleProblem(t, event);
                    }
                }))
        );
    }

    /**
     * Inner class so unsubscribe can reach the owning manager's queue and map.
     */
    private class Listener<E> {
        final Class<E> eventType;
        final Consumer<E> eventConsumer;
        /**
         * Volatile, because unsubscribe may run on a caller thread while the queued add reads it.
         */
        private volatile boolean active = true;

        private Listener(Class<E> eventType, Consumer<E> eventConsumer) {
            this.eventType = eventType;
            this.eventConsumer = eventConsumer;
        }

        public void unsubscribe() {
            active = false;
            queue.submit(() ->
                Optional.ofNullable(listenerMap.get(eventType))
                    .ifPresent(listenerList -> listenerList.remove(this))
            );
        }
    }
}

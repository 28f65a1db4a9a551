// Stand-in for JxBrowser's com.teamdev.jxbrowser.internal.Observers (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers registered by event type; fire hands an event to those registered for its class.
 */
public class Observers {
    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        List<Observer<?>> list = observers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>());
        list.add(observer);
        return () -> list.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public <E> void fire(E event) {
        observers.getOrDefault(event.getClass(), List.of()).forEach(o -> ((Observer<E>) o).on(event));
    }
}

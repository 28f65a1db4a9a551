/*
 * Typed publish/subscribe: events are posted under their own class or an explicit type, and
 * subscribe returns a Subscription handle for unsubscribing. ListenerExceptionHandler receives a
 * listener's throwable together with the event it was handling.
 */
package com.garvozo.perspective.gateway.api;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public interface EventManager {

    <E> void post(@Nonnull E event);

    <E> void post(@Nonnull Class<E> eventType, @Nonnull E event);

    <E> Subscription subscribe(@Nonnull Class<E> eventType, @Nonnull Consumer<E> listener);


    interface Subscription {

        void unsubscribe();

    }

    interface ListenerExceptionHandler {

        void handleProblem(Throwable problem, Object event);

    }

}

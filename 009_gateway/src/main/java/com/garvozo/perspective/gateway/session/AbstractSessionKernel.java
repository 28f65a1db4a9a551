/*
 * Provides the shared core of a session kernel: an execution queue, a logger, two event
 * dispatchers, session stats and a short-lived token store, all tied to a random per-instance
 * session id. The constructor runs the queue on the gateway's queue executor, wrapping each task
 * in a TimedRunnable that feeds the stats timer, and asks the subclass for its logger before
 * building the dispatchers that log through it. onStartup and onShutdown are called on that queue;
 * startup records the start time, adds gauges and subscribes the redundancy wrapper to the gateway
 * bus, and shutdown unsubscribes it and stops the stats.
 */
package com.garvozo.perspective.gateway.session;

import com.codahale.metrics.Gauge;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimedRunnable;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.event.GatewayInactiveChangeEvent;
import com.garvozo.perspective.gateway.event.QueueDrivenEventManager;
import com.garvozo.perspective.gateway.event.RedundancyStateChangeEvent;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A low level session kernel that manages the core engine of a session.
 */
public abstract class AbstractSessionKernel extends AbstractLifecycle implements SessionKernel {

    private final PerspectiveSessionCollection sessionCollection;
    private final String projectName;

    // this object is the api to the outside world to listen for redundancy state changes
    private final RedundancyStateListenerWrapper redundancyStateListenerWrapper;

    private final ExecutionQueue queue;
    private final LoggerEx log;
    @Deprecated
    private final EventBus eventBus;
    private final EventManager eventManager;

    private final UUID projectSessionId;
    /**
     * Keys pair token type with token string, so a token claimed under a different type than it
     * was created with finds nothing.
     */
    private final Cache<Pair<String, String>, JsonElement> accessTokens;

    /**
     * Both hold System.nanoTime readings, meaningful only as differences such as uptime, not as
     * clock times; volatile makes a write on one thread visible to reads on others.
     */
    private volatile long startupTime;
    private volatile long lastMessageTime;
    private final SessionStats sessionStats;

    /**
     * Called from the base constructor, before any subclass field initialisers run, so an
     * implementation cannot depend on subclass fields.
     */
    abstract LoggerEx createLogger();

    AbstractSessionKernel(PerspectiveSessionCollection sessionCollection, String projectName, RedundancyStateListener redundancyStateListener) {
        this.sessionCollection = sessionCollection;
        this.projectName = projectName;
        this.projectSessionId = UUID.randomUUID();
        this.sessionStats = new SessionStats(sessionCollection.getContext(), projectSessionId);
        this.redundancyStateListenerWrapper = new RedundancyStateListenerWrapper(redundancyStateListener);

        this.queue = new ExecutionQueue(
            ((GatewayHook.PerspectiveGatewayContext) sessionCollection.getContext()).getQueueExecutorService(),
                (runnable) -> new TimedRunnable(runnable, sessionStats.getQueueTaskTimer())
        );

        // Assigned before the event dispatchers because their error-handling lambdas read log,
        // which Java requires to be definitely assigned first.
        log = createLogger();

        eventBus = new EventBus(((throwable, ctx) -> log.error("Uncaught throwable in session event bus", throwable)));
        eventManager = new QueueDrivenEventManager(queue,
                (throwable, event) -> log.error("Uncaught throwable in session event bus delivering " + event.getClass().getSimpleName(), throwable));

        // tokens are single-use and expire 30 seconds after creation
        accessTokens = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .removalListener(notification -> log.debugf("Removing access token from cache: %s", notification.getCause()))
            .build();
    }

    @Override
    public PerspectiveSessionCollection getSessionCollection() {
        return sessionCollection;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public ExecutionQueue queue() {
        return queue;
    }

    @Override
    public LoggerEx getLogger() {
        return log;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public UUID getSessionId() {
        return projectSessionId;
    }

    @Override
    public long getStartupTime() {
        return startupTime;
    }

    @Override
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    @Override
    public SessionStats getSessionStats() {
        return sessionStats;
    }

    @Override
    public void touch() {
        lastMessageTime = System.nanoTime();
    }

    /**
     * Subscribes to the gateway event bus and forwards redundancy events
     * to the delegate listener.
     */
    private static class RedundancyStateListenerWrapper {

        private final RedundancyStateListener delegate;

        private RedundancyStateListenerWrapper(RedundancyStateListener delegate) {
            this.delegate = delegate;
        }

        /**
         * Guava delivers each GatewayInactiveChangeEvent here once onStartup has registered the
         * wrapper; the event object itself is not passed on.
         */
        @Subscribe
        public void onGatewayInactive(GatewayInactiveChangeEvent ignored) {
            delegate.onGatewayInactive();
        }

        @Subscribe
        public void onRedundancyStateChange(RedundancyStateChangeEvent event) {
            delegate.onRedundancyStateChange(event);
        }
    }

    protected void onStartup() {
        queue().requireInQueue();
        startupTime = System.nanoTime();

        sessionStats.startup();

        sessionStats.register("queue-length", (Gauge<Integer>) queue::getSize);
        // Uptime is whole seconds since startupTime, e.g. 90.5 seconds of nanoTime difference
        // reports 90.
        sessionStats.newBuilder("uptime")
                .units("seconds")
                .getOrAddGauge(() -> TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startupTime));

        getSessionCollection().getContext().getEventBus().register(redundancyStateListenerWrapper);
    }

    protected void onShutdown() {
        queue().requireInQueue();

        try {
            // Guava's EventBus throws IllegalArgumentException when unregistering an object that
            // was never registered, e.g. if startup did not reach the register call; logging it
            // lets stats still shut down.
            getSessionCollection().getContext().getEventBus().unregister(redundancyStateListenerWrapper);
        } catch (IllegalArgumentException e) {
            getLogger().warn("Unable to unregister the redundancy state listener", e);
        }

        sessionStats.shutdown();
    }

    @Override
    public String createToken(String type, JsonElement data) {
        // Only the token goes back to the caller; its data stays in the cache until claimed with
        // the same type and token or expired.
        String token = AuthUtil.generateRandomBase64String(32);
        Pair<String, String> key = Pair.of(type, token);

        accessTokens.put(key, data);
        return token;
    }

    @Override
    public Optional<JsonElement> claimToken(String type, String token) {
        Pair<String, String> key = Pair.of(type, token);
        // Removing through the map view makes each token single-use: the first claim gets the
        // data, later claims or claims after expiry get empty.
        JsonElement jsonElement = accessTokens.asMap().remove(key);
        return Optional.ofNullable(jsonElement);
    }
}

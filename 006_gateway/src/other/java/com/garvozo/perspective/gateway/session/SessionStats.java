/*
 * Owns one session's metrics: eight meters and timers that onStartup registers in the gateway
 * MetricRegistry under the "perspective.session-<id>" prefix. onShutdown removes every registry
 * entry that starts with that prefix. Callers may add more metrics under the same prefix through
 * register or newBuilder, and getAllMetrics reads back every entry carrying it. The
 * property-change, script and expression calls also feed the context-wide counterparts.
 */
package com.garvozo.perspective.gateway.session;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.perspective.gateway.api.PerspectiveContext;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class SessionStats extends AbstractLifecycle {

    private final PerspectiveContext context;
    private final String prefix;

    private final Timer queueTaskTimer = new Timer();
    private final Timer fetchTimer = new Timer();
    private final Meter messagesSent = new Meter();
    private final Meter messagesRecv = new Meter();
    private final Meter propertyChanges = new Meter();
    private final Timer scriptTimer = new Timer();
    private final Timer expressionTimer = new Timer();
    private final Meter reconnects = new Meter();

    public SessionStats(PerspectiveContext context, UUID sessionId) {
        this.context = context;
        // Including the session id keeps each session's names apart; MetricRegistry.name joins
        // parts with dots, so name("scripts") gives prefix + ".scripts".
        prefix = "perspective.session-" + sessionId;
    }

    public String getPrefix() {
        return prefix;
    }

    public String name(String... names) {
        return MetricRegistry.name(prefix, names);
    }

    public void register(String name, Metric metric) {
        // Dropwizard's register throws IllegalArgumentException if the prefixed name is already in
        // the registry.
        context.getGatewayContext().getMetricRegistry().register(name(name), metric);
    }

    public MetricBuilder newBuilder(String name) {
        return new MetricBuilder()
            .registry(context.getGatewayContext().getMetricRegistry())
            .name(name(name));
    }

    public void remove(String name) {
        context.getGatewayContext().getMetricRegistry().remove(name(name));
    }

    public Meter getMessagesRecv() {
        return messagesRecv;
    }

    public Meter getMessagesSent() {
        return messagesSent;
    }

    public Timer getQueueTaskTimer() {
        return queueTaskTimer;
    }

    public Timer getFetchTimer() {
        return fetchTimer;
    }

    public Meter getPropertyChanges() {
        return propertyChanges;
    }

    /**
     * Marks both the per-session meter and the context-wide meter, so gateway totals include this
     * session.
     */
    public void notifyPropertyChanged() {
        propertyChanges.mark();
        context.getPropertyChangeMeter().mark();
    }

    public void notifyReconnected() {
        // reconnects has no getter, but onStartup registers it, so it still appears in
        // getAllMetrics.
        reconnects.mark();
    }

    public Timer getScriptTimer() {
        return scriptTimer;
    }

    public Timer getExpressionTimer() {
        return expressionTimer;
    }

    public MultiTimerContext beginScriptTimer() {
        // Passes the session timer and the context-wide timer together, so one timed section feeds
        // both.
        return new MultiTimerContext(scriptTimer, context.getScriptTimer());
    }

    public MultiTimerContext beginExpressionTimer() {
        return new MultiTimerContext(expressionTimer, context.getExpressionTimer());
    }

    @Override
    protected void onStartup() {
        MetricRegistry registry = context.getGatewayContext().getMetricRegistry();

        // A second onStartup without shutdown would fail here, because register rejects names
        // already present.
        registry.register(name("messages-received"), messagesRecv);
        registry.register(name("messages-sent"), messagesSent);
        registry.register(name("queue-tasks"), queueTaskTimer);
        registry.register(name("fetches"), fetchTimer);
        registry.register(name("property-changes"), propertyChanges);
        registry.register(name("scripts"), scriptTimer);
        registry.register(name("expressions"), expressionTimer);
        registry.register(name("reconnects"), reconnects);
    }

    @Override
    protected void onShutdown() {
        // Matching on the prefix also removes metrics added later through register or newBuilder.
        context.getGatewayContext().getMetricRegistry().removeMatching((name, metric) -> name.startsWith(prefix));
    }

    public Map<String, Metric> getAllMetrics() {
        // The TreeMap orders entries by full name, and the caller gets a read-only view of it.
        SortedMap<String, Metric> map = new TreeMap<>();
        MetricRegistry registry = context.getGatewayContext().getMetricRegistry();
        registry
            .getMetrics()
            .entrySet()
            .stream()
            .filter(e -> e.getKey().startsWith(prefix))
            .forEach(e -> map.put(e.getKey(), e.getValue()));

        return Collections.unmodifiableSortedMap(map);
    }
}

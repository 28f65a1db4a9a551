/*
 * Per-session metrics for a Perspective session, kept in the gateway metric registry under the
 * name prefix "perspective.session-" followed by the session UUID. onStartup registers the eight
 * meter and timer fields under fixed names. onShutdown removes every registry entry starting with
 * the prefix, including those added later through register or newBuilder. Registering a name that
 * is already in use makes the Dropwizard registry throw IllegalArgumentException. Some notify and
 * begin methods also update gateway-wide counterparts held by the context.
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
        // For a session UUID u, the prefix is "perspective.session-u".
        this.prefix = "perspective.session-" + sessionId.toString();
    }

    public String getPrefix() {
        return prefix;
    }

    public String name(String... names) {
        // MetricRegistry.name joins the prefix and the parts with dots, so name("scripts") gives
        // prefix + ".scripts". This is the dot that PerspectiveSessionInfo strips along with the
        // prefix.
        return MetricRegistry.name(prefix, names);
    }

    public void register(String name, Metric metric) {
        context.getGatewayContext().getMetricRegistry().register(name(name), metric);
    }

    public MetricBuilder newBuilder(String name) {
        return new MetricBuilder().registry(context.getGatewayContext().getMetricRegistry()).name(name(name));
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
     * Marks both the session's meter and the gateway-wide property change meter.
     */
    public void notifyPropertyChanged() {
        propertyChanges.mark();
        context.getPropertyChangeMeter().mark();
    }

    /**
     * Reconnects are counted only at session level.
     */
    public void notifyReconnected() {
        reconnects.mark();
    }

    public Timer getScriptTimer() {
        return scriptTimer;
    }

    public Timer getExpressionTimer() {
        return expressionTimer;
    }

    /**
     * Pairs this session's script timer with the context-wide one, so a single context times both.
     */
    public MultiTimerContext beginScriptTimer() {
        return new MultiTimerContext(scriptTimer, context.getScriptTimer());
    }

    public MultiTimerContext beginExpressionTimer() {
        return new MultiTimerContext(expressionTimer, context.getExpressionTimer());
    }

    @Override
    protected void onStartup() {
        MetricRegistry registry = context.getGatewayContext().getMetricRegistry();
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
        // Matching by prefix also clears metrics registered by name through register or
        // newBuilder, not just the eight fields.
        context.getGatewayContext().getMetricRegistry().removeMatching((name, metric) -> name.startsWith(prefix));
    }

    public Map<String, Metric> getAllMetrics() {
        // The TreeMap keeps full registry names in sorted order, and the returned view cannot be
        // modified. The map is empty if nothing under the prefix is registered, for example before
        // onStartup.
        SortedMap<String, Metric> map = new TreeMap<>();
        MetricRegistry registry = context.getGatewayContext().getMetricRegistry();

        //noinspection UnstableApiUsage
        registry.getMetrics().entrySet().stream()
            .filter(e -> e.getKey().startsWith(prefix))
            .forEach(e -> map.put(e.getKey(), e.getValue()));

        return Collections.unmodifiableSortedMap(map);
    }

}

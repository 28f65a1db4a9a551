// Stand-in for the host platform's com.garvozo.ignition.gateway.metrics.MetricBuilder (not in the repository).
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.function.Supplier;

/**
 * Names a metric and gets it from a registry, adding it when absent.
 */
public class MetricBuilder {

    private MetricRegistry registry;
    private String name;
    private String description;
    private String units;

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    /** A builder with the same registry, description and units, for another metric. */
    private MetricBuilder copy() {
        MetricBuilder b = new MetricBuilder();
        b.registry = registry;
        b.name = name;
        b.description = description;
        b.units = units;
        return b;
    }

    public MetricBuilder registry(MetricRegistry registry) {
        MetricBuilder b = copy();
        b.registry = registry;
        return b;
    }

    public MetricBuilder name(String first, String... rest) {
        MetricBuilder b = copy();
        b.name = MetricRegistry.name(first, rest);
        return b;
    }

    public MetricBuilder description(String description) {
        MetricBuilder b = copy();
        b.description = description;
        return b;
    }

    public MetricBuilder units(String units) {
        MetricBuilder b = copy();
        b.units = units;
        return b;
    }

    public Timer getOrAddTimer() {
        return registry.timer(name);
    }

    public Meter getOrAddMeter() {
        return registry.meter(name);
    }

    /** Registers a new gauge under the name; the registry refuses a name already in use. */
    public <T> Gauge<T> buildGauge(Supplier<T> value) {
        Gauge<T> gauge = value::get;
        return registry.register(name, gauge);
    }

    @SuppressWarnings("unchecked")
    public <T> Gauge<T> getOrAddGauge(Supplier<T> value) {
        return registry.gauge(name, () -> value::get);
    }
}

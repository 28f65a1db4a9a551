// Stand-in for the host platform's com.garvozo.ignition.gateway.metrics.MetricBuilder (not in the repository).
package com.garvozo.ignition.gateway.metrics;

public class MetricBuilder {
}

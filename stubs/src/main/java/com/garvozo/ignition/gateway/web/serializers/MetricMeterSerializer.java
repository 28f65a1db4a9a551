// Stand-in for the host platform's com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.serializers;

public class MetricMeterSerializer {
}

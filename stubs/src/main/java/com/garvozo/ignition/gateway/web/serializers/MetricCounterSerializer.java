// Stand-in for the host platform's com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.serializers;

public class MetricCounterSerializer {
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.serializers;

public class MetricTimerSerializer {
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.serializers;

public class MetricSnapshotSerializer {
}

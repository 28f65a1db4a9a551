// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

public class MetricSnapshotSerializer {
}

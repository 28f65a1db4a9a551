// Stand-in for the host platform's com.garvozo.ignition.gateway.model.TelemetryManager (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Collects usage figures that modules contribute.
 */
public class TelemetryManager {

    private final List<TelemetryContributor> contributors = new CopyOnWriteArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public void addTelemetryContributor(TelemetryContributor contributor) {
        contributors.add(contributor);
    }

    public void removeTelemetryContributor(TelemetryContributor contributor) {
        contributors.remove(contributor);
    }

    public static class TelemetryContributor {
        private final List<String> path;
        private final Map<String, Supplier<?>> values;

        TelemetryContributor(List<String> path, Map<String, Supplier<?>> values) {
            this.path = path;
            this.values = values;
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, Supplier<?>> values = new LinkedHashMap<>();

        public Builder path(String... parts) {
            path.addAll(List.of(parts));
            return this;
        }

        public Builder add(String name, Supplier<?> value) {
            values.put(name, value);
            return this;
        }

        public TelemetryContributor build() {
            return new TelemetryContributor(List.copyOf(path), Map.copyOf(values));
        }
    }
}

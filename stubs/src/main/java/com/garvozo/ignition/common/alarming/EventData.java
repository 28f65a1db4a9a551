// Stand-in for the host platform's com.garvozo.ignition.common.alarming.EventData (not in the repository).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.config.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The property values recorded with one alarm event (going active, clearing, being acknowledged). */
public class EventData {

    private final long timestamp;
    private final Map<Property<?>, Object> values = new LinkedHashMap<>();

    public EventData(long timestamp) {
        this.timestamp = timestamp;
    }

    public Date getDate() {
        return new Date(timestamp);
    }

    public <T> void set(Property<T> property, T value) {
        values.put(property, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    /** The value, or null when the event does not hold the property. */
    public <T> T getOrDefault(Property<T> property) {
        return get(property);
    }

    public boolean contains(Property<?> property) {
        return values.containsKey(property);
    }

    public Collection<Property<?>> getProperties() {
        return new ArrayList<>(values.keySet());
    }
}

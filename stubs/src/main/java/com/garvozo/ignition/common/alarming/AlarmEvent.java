// Stand-in for the host platform's com.garvozo.ignition.common.alarming.AlarmEvent (not in the repository).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;

import java.util.UUID;

/**
 * One alarm occurrence: its configuration values, and the data recorded when it went active, cleared and
 * was acknowledged. A value is looked up in the newest event data first, then in the configuration; the state,
 * its flags (isActive, isClear, isAcked) and the event state (the newest transition) follow from the data recorded.
 */
public class AlarmEvent {

    private final UUID id;
    private final EventData config;
    private EventData activeData;
    private EventData clearedData;
    private EventData ackData;

    public AlarmEvent(UUID id, QualifiedPath source, String name, AlarmPriority priority) {
        this.id = id;
        this.config = new EventData(System.currentTimeMillis());
        config.set(CommonAlarmProperties.EventId, id);
        config.set(CommonAlarmProperties.Source, source);
        config.set(CommonAlarmProperties.Name, name);
        config.set(CommonAlarmProperties.Priority, priority);
    }

    public UUID getId() {
        return id;
    }

    public EventData getConfig() {
        return config;
    }

    public EventData getActiveData() {
        return activeData;
    }

    public void setActiveData(EventData activeData) {
        this.activeData = activeData;
    }

    public EventData getClearedData() {
        return clearedData;
    }

    public void setClearedData(EventData clearedData) {
        this.clearedData = clearedData;
    }

    public EventData getAckData() {
        return ackData;
    }

    public void setAckData(EventData ackData) {
        this.ackData = ackData;
    }

    public boolean isCleared() {
        return clearedData != null;
    }

    public boolean isAcked() {
        return ackData != null;
    }

    public AlarmState getState() {
        return AlarmState.of(!isCleared(), isAcked());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        Object state = property == CommonAlarmProperties.State ? getState()
            : property == CommonAlarmProperties.IsActive ? (Object) !isCleared()
            : property == CommonAlarmProperties.IsClear ? (Object) isCleared()
            : property == CommonAlarmProperties.IsAcked ? (Object) isAcked()
            : property == CommonAlarmProperties.EventState ? (Object) (isAcked() ? AlarmStateTransition.Ack
                : isCleared() ? AlarmStateTransition.Clear : AlarmStateTransition.Active) : null;
        if (state != null) {
            return (T) state;
        }
        for (EventData data : new EventData[]{ackData, clearedData, activeData, config}) {
            if (data != null && data.contains(property)) {
                return data.get(property);
            }
        }
        return null;
    }

    public <T> T getOrDefault(Property<T> property) {
        return get(property);
    }

    public <T> T getNonNull(Property<T> property, T defaultValue) {
        T value = get(property);
        return value != null ? value : defaultValue;
    }

    public QualifiedPath getSource() {
        return get(CommonAlarmProperties.Source);
    }

    /** The display path when one is set, else the source path. */
    public String getDisplayPathOrSource() {
        String display = get(CommonAlarmProperties.DisplayPath);
        if (display != null && !display.isBlank()) {
            return display;
        }
        QualifiedPath source = getSource();
        return source == null ? null : source.toString();
    }

    /** The label when one is set, else the alarm name. */
    public String getLabel() {
        String label = get(CommonAlarmProperties.Label);
        return label != null && !label.isBlank() ? label : get(CommonAlarmProperties.Name);
    }
}

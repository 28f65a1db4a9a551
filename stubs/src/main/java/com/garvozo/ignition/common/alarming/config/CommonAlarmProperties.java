// Stand-in for the host platform's com.garvozo.ignition.common.alarming.config.CommonAlarmProperties (not in the repository).
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Date;
import java.util.UUID;

/** The properties every alarm and alarm event has. */
public class CommonAlarmProperties<T> extends BasicProperty<T> {

    public static final CommonAlarmProperties<UUID> EventId = new CommonAlarmProperties<>("eventId");
    public static final CommonAlarmProperties<QualifiedPath> Source = new CommonAlarmProperties<>("source");
    public static final CommonAlarmProperties<String> DisplayPath = new CommonAlarmProperties<>("displayPath");
    public static final CommonAlarmProperties<String> Name = new CommonAlarmProperties<>("name");
    public static final CommonAlarmProperties<String> Label = new CommonAlarmProperties<>("label");
    public static final CommonAlarmProperties<String> Notes = new CommonAlarmProperties<>("notes");
    public static final CommonAlarmProperties<AlarmPriority> Priority = new CommonAlarmProperties<>("priority");
    public static final CommonAlarmProperties<AlarmState> State = new CommonAlarmProperties<>("state");
    public static final CommonAlarmProperties<AlarmStateTransition> EventState = new CommonAlarmProperties<>("eventState");
    public static final CommonAlarmProperties<Object> EventValue = new CommonAlarmProperties<>("eventValue");
    public static final CommonAlarmProperties<Date> EventTime = new CommonAlarmProperties<>("eventTime");
    public static final CommonAlarmProperties<Date> ActiveTime = new CommonAlarmProperties<>("activeTime");
    public static final CommonAlarmProperties<Date> ClearTime = new CommonAlarmProperties<>("clearTime");
    public static final CommonAlarmProperties<Date> AckTime = new CommonAlarmProperties<>("ackTime");
    public static final CommonAlarmProperties<Long> AckDuration = new CommonAlarmProperties<>("ackDuration");
    public static final CommonAlarmProperties<QualifiedPath> AckUser = new CommonAlarmProperties<>("ackUser");
    public static final CommonAlarmProperties<String> AckUserName = new CommonAlarmProperties<>("ackUserName");
    public static final CommonAlarmProperties<String> AckNotes = new CommonAlarmProperties<>("ackNotes");
    public static final CommonAlarmProperties<Boolean> AckNotesReqd = new CommonAlarmProperties<>("ackNotesReqd");
    public static final CommonAlarmProperties<Boolean> ShelvingAllowed = new CommonAlarmProperties<>("shelvingAllowed");
    public static final CommonAlarmProperties<Boolean> IsAcked = new CommonAlarmProperties<>("isAcked");
    public static final CommonAlarmProperties<Boolean> IsActive = new CommonAlarmProperties<>("isActive");
    public static final CommonAlarmProperties<Boolean> IsClear = new CommonAlarmProperties<>("isClear");
    public static final CommonAlarmProperties<Boolean> IsSystemEvent = new CommonAlarmProperties<>("isSystemEvent");
    public static final CommonAlarmProperties<Double> Deadband = new CommonAlarmProperties<>("deadband");
    public static final CommonAlarmProperties<String> ActivePipeline = new CommonAlarmProperties<>("activePipeline");
    public static final CommonAlarmProperties<String> ClearPipeline = new CommonAlarmProperties<>("clearPipeline");
    public static final CommonAlarmProperties<String> AckPipeline = new CommonAlarmProperties<>("ackPipeline");

    /** The configuration properties of an alarm, shown in its details. */
    public static final Property<?>[] CONFIG_PROPS = {
        Name, Priority, DisplayPath, Label, Notes, AckNotesReqd, ShelvingAllowed, Deadband,
        ActivePipeline, ClearPipeline, AckPipeline, Source, EventId, State, AckDuration
    };

    /** Every common property. */
    public static final Property<?>[] ALL = {
        EventId, Source, DisplayPath, Name, Label, Notes, Priority, State, EventState, EventValue, EventTime,
        ActiveTime, ClearTime, AckTime, AckDuration, AckUser, AckUserName, AckNotes, AckNotesReqd, ShelvingAllowed,
        IsAcked, IsActive, IsClear, IsSystemEvent, Deadband, ActivePipeline, ClearPipeline, AckPipeline
    };

    public CommonAlarmProperties(String name) {
        super(name);
    }
}

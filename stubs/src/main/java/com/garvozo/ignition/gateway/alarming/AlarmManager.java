// Stand-in for the host platform's com.garvozo.ignition.gateway.alarming.AlarmManager (not in the repository).
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The gateway's alarms, kept in memory: the current alarm events, the events journaled under each journal
 * name, and the shelved source paths. Alarms come in through {@link #addAlarm}; the stand-in host adds those of
 * the project folder's {@code alarms.json} at start ({@link #load}).
 */
public class AlarmManager {

    private final List<AlarmEvent> alarms = new CopyOnWriteArrayList<>();
    private final Map<String, List<AlarmEvent>> journals = new LinkedHashMap<>();
    private final Map<String, ShelvedPath> shelved = new LinkedHashMap<>();

    /** Records an alarm as current and in every journal. */
    public synchronized void addAlarm(AlarmEvent event) {
        alarms.add(event);
        journals.values().forEach(j -> j.add(event));
    }

    public synchronized void addJournal(String name) {
        journals.putIfAbsent(name, new ArrayList<>());
    }

    /**
     * Adds the journals and alarms of a file: {@code {"journals": [name...], "alarms": [{"source", "name",
     * "priority", "displayPath", "label", "notes", "eventValue", "activeTime", "clearTime", "ackTime", "ackUser", "shelvingAllowed"}...]}},
     * the source a qualified path, each time an ISO-8601 instant or a duration before the load ("PT30M"); an alarm is
     * cleared or acknowledged when it has that time, and may be shelved unless "shelvingAllowed" is false. Nothing is
     * added when the file does not exist.
     */
    public void load(java.nio.file.Path file) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (json.has("journals")) {
            json.getAsJsonArray("journals").forEach(name -> addJournal(name.getAsString()));
        }
        if (!json.has("alarms")) {
            return;
        }
        for (JsonElement element : json.getAsJsonArray("alarms")) {
            JsonObject alarm = element.getAsJsonObject();
            AlarmEvent event = new AlarmEvent(UUID.randomUUID(), QualifiedPath.parse(text(alarm, "source")),
                text(alarm, "name"), AlarmPriority.valueOf(alarm.has("priority") ? text(alarm, "priority") : "Low"));
            event.getConfig().set(CommonAlarmProperties.DisplayPath, text(alarm, "displayPath"));
            event.getConfig().set(CommonAlarmProperties.Label, text(alarm, "label"));
            event.getConfig().set(CommonAlarmProperties.Notes, text(alarm, "notes"));
            event.getConfig().set(CommonAlarmProperties.ShelvingAllowed,
                !alarm.has("shelvingAllowed") || alarm.get("shelvingAllowed").getAsBoolean());
            event.setActiveData(eventData(alarm, "activeTime", CommonAlarmProperties.ActiveTime));
            if (event.getActiveData() != null && alarm.has("eventValue")) {
                event.getActiveData().set(CommonAlarmProperties.EventValue,
                    new com.google.gson.Gson().fromJson(alarm.get("eventValue"), Object.class));
            }
            event.setClearedData(eventData(alarm, "clearTime", CommonAlarmProperties.ClearTime));
            event.setAckData(eventData(alarm, "ackTime", CommonAlarmProperties.AckTime));
            if (event.getAckData() != null) {
                event.getAckData().set(CommonAlarmProperties.AckUserName, text(alarm, "ackUser"));
            }
            addAlarm(event);
        }
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsString() : null;
    }

    /** The event data of one transition when the alarm has its time, else null. */
    private static EventData eventData(JsonObject alarm, String name, CommonAlarmProperties<java.util.Date> property) {
        if (!alarm.has(name)) {
            return null;
        }
        String time = text(alarm, name);
        EventData data = new EventData(time.startsWith("P")
            ? System.currentTimeMillis() - Duration.parse(time).toMillis() : Instant.parse(time).toEpochMilli());
        data.set(property, data.getDate());
        data.set(CommonAlarmProperties.EventTime, data.getDate());
        return data;
    }

    public synchronized List<String> getAvailableJournalProfiles() {
        return new ArrayList<>(journals.keySet());
    }

    /** Current alarms that match the filter and whose source is not shelved. */
    public AlarmQueryResult queryStatus(AlarmFilter filter) {
        Set<String> shelvedSources = getShelvedPaths().stream().map(p -> p.getPath().toString()).collect(Collectors.toSet());
        return new AlarmQueryResult(alarms.stream()
            .filter(e -> e.getSource() == null || !shelvedSources.contains(e.getSource().toString()))
            .filter(filter::matches)
            .collect(Collectors.toList()));
    }

    public synchronized AlarmQueryResult queryJournal(String journalName, AlarmFilter filter) {
        List<AlarmEvent> journal = journals.getOrDefault(journalName, new ArrayList<>());
        return new AlarmQueryResult(journal.stream().filter(filter::matches).collect(Collectors.toList()));
    }

    /** Shelves the paths for the given minutes; 0 minutes unshelves them. */
    public synchronized Boolean shelve(List<? extends Path> paths, int timeoutMinutes, QualifiedPath user) {
        Date expiration = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeoutMinutes));
        for (Path path : paths) {
            if (path == null) {
                return false;
            }
            if (timeoutMinutes <= 0) {
                shelved.remove(path.toString());
            } else {
                shelved.put(path.toString(), new ShelvedPath(path, user, expiration));
            }
        }
        return true;
    }

    /** The shelved paths that have not expired yet. */
    public synchronized List<ShelvedPath> getShelvedPaths() {
        Date now = new Date();
        shelved.values().removeIf(p -> p.getExpiration().before(now));
        return new ArrayList<>(shelved.values());
    }

    /** Acknowledges the current alarms with the given ids; returns the ids that could not be acknowledged. */
    public Set<UUID> acknowledgeBulk(List<UUID> ids, EventData ackData) {
        Set<UUID> failed = new HashSet<>(ids);
        for (AlarmEvent alarm : alarms) {
            if (failed.contains(alarm.getId()) && !alarm.isAcked()) {
                alarm.setAckData(ackData);
                failed.remove(alarm.getId());
            }
        }
        return failed;
    }
}

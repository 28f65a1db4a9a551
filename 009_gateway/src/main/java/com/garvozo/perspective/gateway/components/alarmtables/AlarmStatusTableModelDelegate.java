/*
 * Gateway side of an alarm status table: it polls the alarm manager for shelved paths and for
 * active alarms that match the filter properties, builds a JSON object with "active" and "shelved"
 * arrays, and sends it to the client only when it differs from the last sent object. The polling
 * future calls fetchAlarmStatusFuture to produce results and receiveAlarmStatus to take them in.
 * The two are linked through shared atomic references: the query Params, which also serve as the
 * value-cache key, the associated column names, the memoized data and the manual-refresh flag.
 * Client requests arrive through handleEvent and are answered with named response events.
 * onStartup starts polling and the property subscriptions, and onShutdown stops both.
 */
package com.garvozo.perspective.gateway.components.alarmtables;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter;
import com.garvozo.ignition.common.util.DefaultTimeZoneSimpleDateFormat;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.metro.utils.StringUtils;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ExtensionFunction;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.binding.ValueCache;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.threading.BlockingWork;
import com.garvozo.perspective.gateway.threading.PerspectivePollingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.log4j.Level;

/**
 * The component model delegate for the Alarm Status Table
 * component. Provides the work on the gateway side to query the current and
 * shelved alarm data and send it to the client, as well as handling events
 * from the client to support the actions from the Alarm Status Table.
 */
public class AlarmStatusTableModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.display.alarmstatustable";

    /**
     * The Perspective polling future
     */
    private final PerspectivePollingFuture<ProcessedResult> queryPoll;

    /**
     * Used both by the blocking poll query and by the acknowledge, shelve and unshelve actions.
     */
    private final AlarmManager alarmManager;

    /**
     * The cached query parameters for the current and shelved alarm status query.
     */
    private final AtomicReference<Params> queryParamRef;

    /**
     * Names of associated-data columns read from columnsAssociated.active. Each name becomes an
     * extra property on every active alarm row. The list is replaced as a whole on change, so a
     * poll in progress always reads one complete list.
     */
    private final AtomicReference<List<String>> activeAssociatedColumnsRef;

    /**
     * Cached current and shelved alarm status query results from the last time the perspective polling
     * future executed.
     */
    private final AtomicReference<JsonObject> memoizedDataRef;

    /**
     * A flag representing whether a manual refresh of the data has been requested.  If this is
     * {@code true} then a manual refresh has been requested, and will be reset to {@code false} after the
     * next poll result has been received.
     */
    private final AtomicBoolean manualRefreshRef;

    /**
     * The session queue. refreshData runs its parameter rebuild on it, so rebuilds happen one
     * after another.
     */
    private final ExecutionQueue queue;
    private final PropertyTree props;
    /**
     * Parses client event payloads into the small static event classes below, and turns display
     * values into JSON trees.
     */
    private final Gson gson = new Gson();
    /**
     * The bracketed component address path, added to log messages and to the poll's name so that
     * several tables can be told apart.
     */
    private final String diagnosticId;
    /**
     * Stays null until onStartup. unsubscribeSubscriptions checks for null, so a shutdown before
     * startup does nothing.
     */
    private PropertyTree.Subscription[] treeSubscriptions; //initialized to null

    public AlarmStatusTableModelDelegate(Component component) {
        super(component);

        this.alarmManager = component.getSession().getGatewayContext().getAlarmManager();
        this.queue = component.getSession().queue();
        this.props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        //initialize the cached settings used to query for current and shelved alarm status
        this.activeAssociatedColumnsRef = new AtomicReference<>(
            getAssociatedColumnNames(props.read(PropPath.ACTIVE_ASSOCIATED_COLUMNS).orElse(null)));
        this.manualRefreshRef = new AtomicBoolean(false);
        // The initial query parameters, taken from the filter properties as they stand at
        // construction.
        this.queryParamRef = new AtomicReference<>(new Params(alarmManager, getQualifiedAlarmFilters()));
        // Starts as an empty object. A "data" request before the first poll gets this empty
        // object, and the first poll result, which has "active" and "shelved" keys, never equals
        // it and so is always sent.
        this.memoizedDataRef = new AtomicReference<>(new JsonObject());

        // For example, an address path of root/table gives "[root/table]".
        this.diagnosticId = "[" + component.getComponentAddressPath() + "]";

        // The poll's rate comes from the refreshRate property. Each run calls
        // fetchAlarmStatusFuture and hands the result, or the failure, to receiveAlarmStatus.
        this.queryPoll = new PerspectivePollingFuture<>(
            component.getSession().getPerspectiveContext(),
            component.getPropertyTreeOf(PropertyType.props),
            PropPath.REFRESH_RATE,
            5000,
            this::fetchAlarmStatusFuture,
            this::receiveAlarmStatus,
            "alarm-status-query" + diagnosticId);
    }

    /**
     * Makes this component start work to refresh the currently displayed data.
     * <p>
     * This is called on the client's refresh-data event, and is also callable from scripting.
     */
    @ScriptCallable
    public void refreshData() {
        // Let the client know that we received this instruction
        fireEvent(ResponseEvent.REFRESHING_DATA, new JsonObject());

        // Set before the queued work so that the next result received by receiveAlarmStatus fires
        // data-refreshed and clears the flag, whichever poll produced that result.
        manualRefreshRef.set(true);

        // This is running in serial in this delegate's queue.
        queue.submit(() -> {
            try {
                // Params equality depends only on the manager and the filter source. A fresh
                // Params with unchanged filters would therefore hit the cached Results, so the old
                // key is invalidated first to force a real query.
                Params oldParams = queryParamRef.get();
                ValueCache valueCache = component.getSession().getPerspectiveContext().getValueCache();
                valueCache.invalidateValue(oldParams);

                // Rebuilt from the current props, so filter edits that were not yet picked up also
                // take effect.
                queryParamRef.set(new Params(alarmManager, getQualifiedAlarmFilters()));
                // Starts a poll now if none is running; otherwise the poll already under way
                // delivers the next result.
                queryPoll.submitIfIdle();
            } catch (Exception ignored) {
                // Failures here are ignored.
            }
        });
    }


    /**
     * Activate the component and start polling alarm status and subscriptions.
     */
    public void onStartup() {
        queryPoll.startup();

        subscribeSubscriptions();
    }

    /**
     * Stop polling alarm status and associated subscriptions and prepare component for decommission.
     */
    public void onShutdown() {
        unsubscribeSubscriptions();
        queryPoll.shutdown();
    }

    private void subscribeSubscriptions() {
        // The three filter paths share one handler, because each change rebuilds the whole filter
        // from all three. Origin.ANY reacts to changes from any origin.
        this.treeSubscriptions = new PropertyTree.Subscription[]{
            props.subscribe(PropPath.ACTIVE_FILTER_STATES, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.ACTIVE_FILTER_PRIORITIES, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.ACTIVE_FILTER_CONDITIONS, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.ACTIVE_ASSOCIATED_COLUMNS, Origin.ANY, this::onActiveAssocColumnsChange)
        };
    }

    private void unsubscribeSubscriptions() {
        if (treeSubscriptions != null) {
            // Each subscription is dropped. The array itself is kept, so a second call
            // unsubscribes the same objects again.
            Arrays.stream(treeSubscriptions).forEach(PropertyTree.Subscription::unsubscribe);
        }
    }

    /**
     * Builds a map keyed "states", "priorities" and "conditions". A missing property becomes a
     * null entry. The wrapped map is both the filter source for Params and part of its cache
     * identity.
     */
    private QualifiedValue getQualifiedAlarmFilters() {
        HashMap<String, QualifiedValue> map = new HashMap<>();
        map.put("states", props.read(PropPath.ACTIVE_FILTER_STATES).orElse(null));
        map.put("priorities", props.read(PropPath.ACTIVE_FILTER_PRIORITIES).orElse(null));
        map.put("conditions", props.read(PropPath.ACTIVE_FILTER_CONDITIONS).orElse(null));
        return new BasicQualifiedValue(map);
    }
    /**
     * When alarm status table view filters change, this refreshes the query-cached alarm filters so the next
     * query takes the change into account.
     */
    private void onFiltersChange(PropertyTreeChangeEvent event) {
        // An event with no readable value leaves the cached params and the poll untouched.
        QualifiedValue value = event.readValue();
        if (value != null) {
            // Reads all three filter properties again rather than only the one that changed, so
            // the Params stay consistent with the whole tree.
            queryParamRef.set(new Params(alarmManager, getQualifiedAlarmFilters()));
            queryPoll.submitIfIdle();
        }
    }

    /**
     * When the columnsAssociated.active property changes, this refreshes the cached associated
     * data column names.
     */
    private void onActiveAssocColumnsChange(PropertyTreeChangeEvent event) {
        QualifiedValue value = event.readValue();
        if (value != null) {
            // Only the column list changes; the Params and therefore the cache key stay the same,
            // so the next poll may reuse cached Results while still applying the new columns in
            // processing.
            activeAssociatedColumnsRef.set(getAssociatedColumnNames(value));
            queryPoll.submitIfIdle();
        }
    }

    /**
     * @param columns a {@literal List<QualifiedValue>} qualified value containing associated column
     *                data
     */
    private List<String> getAssociatedColumnNames(@Nullable QualifiedValue columns) {
        // Walks the array value. Each element must be a map with a non-blank String "field"; other
        // elements are skipped. For example [{field:"Area"},{field:""},{field:5}] gives ["Area"].
        // A null or non-array value gives an empty list.
        List<String> names = new ArrayList<>();
        if (columns != null && PropertyTree.isQualifiedValueArray(columns.getValue())) {
            Arrays.stream(((QualifiedValue[]) columns.getValue())).forEach(c -> {
                if (PropertyTree.isQualifiedValueMap(c.getValue())) {
                    // This unchecked cast is guarded by the isQualifiedValueMap check just above
                    // it.
                    QualifiedValue field = ((HashMap<String, QualifiedValue>) c.getValue()).get("field");
                    Object name = field != null ? field.getValue() : null;
                    if (name instanceof String && !((String) name).isBlank()) {
                        names.add((String) name);
                    }
                }
            });
        }

        return names;
    }

    @Override
    public void handleEvent(EventFiredMsg message) {
        // The raw JSON payload. Each case below parses it into its own event class, except "data"
        // and "refresh-data", which ignore it.
        JsonObject event = message.getEvent();

        String eventName = message.getEventName();
        try {
            switch (eventName) {
                case RequestEvent.ACKNOWLEDGE:
                    onAcknowledge(gson.fromJson(event, AcknowledgeAlarmsEvent.class));
                    break;
                case RequestEvent.DATA:
                    // Answers from the memoized data without querying, so it returns whatever the
                    // last changed poll sent, or an empty object before any poll.
                    sendData(memoizedDataRef.get());
                    break;
                case RequestEvent.SHELVE:
                    onShelve(gson.fromJson(event, ShelveAlarmsEvent.class));
                    break;
                case RequestEvent.UNSHELVE:
                    onUnshelve(gson.fromJson(event, UnshelveAlarmsEvent.class));
                    break;
                case RequestEvent.UNSHELVE_INDIVIDUAL:
                    onUnshelveIndividual(gson.fromJson(event, UnshelveAlarmEvent.class));
                    break;
                case RequestEvent.ALARM_DETAILS:
                    onAlarmDetails(gson.fromJson(event, AlarmDetailsEvent.class));
                    break;
                case RequestEvent.REFRESH_DATA:
                    refreshData();
                    break;
                default:
                    // An unknown event name is only logged. No response event is sent back.
                    log.warnf(
                        "The event %s is not a valid AlarmStatusTableModelDelegate event request.",
                        eventName);
                    break;
            }
        } catch (JsonSyntaxException e) {
            // A malformed payload is logged with the event name, and the client gets no response
            // event. Other exceptions propagate to the caller.
            log.errorf(
                "Could not parse event payload for Alarm Status Table %s event",
                eventName,
                e);
        }
    }

    /**
     * Shelves the alarms specified in the {@code event}, for which shelving is allowed as set in
     * the {@link CommonAlarmProperties#ShelvingAllowed} property.
     * <p>
     * Upon completion, a "shelved" client event is sent containing the ids of the shelvable alarms, or a
     * "shelve-failed" event is sent containing the same ids if shelving failed.
     *
     * @param event a {@link ShelveAlarmsEvent} containing a list of alarm event ids to shelve
     */
    private void onShelve(ShelveAlarmsEvent event) {
        // Each id is looked up with its own query. Ids that are not found, or whose alarm does not
        // allow shelving, are dropped silently and appear in neither the success nor the failure
        // response.
        final List<AlarmEvent> alarmEvents = getShelveAllowedEvents(getEvents(event.events));

        ArrayList<Path> paths = new ArrayList<>();
        final List<UUID> shelvableAlarms = new ArrayList<>();

        for (AlarmEvent ev : alarmEvents) {
            // Shelving works on source paths, not on event ids, so two events from the same source
            // add the same path twice.
            paths.add(ev.get(CommonAlarmProperties.Source));
            shelvableAlarms.add(ev.getId());
        }
        // Only Boolean.TRUE counts as success; false or null both lead to the shelve-failed event.
        Boolean result = alarmManager.shelve(paths, event.timeout, getAuthUser());

        if (Boolean.TRUE.equals(result)) {
            fireShelvedEvent(shelvableAlarms);
        } else {
            fireShelveFailedEvent(shelvableAlarms);
        }
    }

    private List<AlarmEvent> getShelveAllowedEvents(List<AlarmEvent> events) {
        // getNonNull with a default of false excludes events that lack the ShelvingAllowed
        // property.
        return events.stream().filter(e -> e
            .getNonNull(CommonAlarmProperties.ShelvingAllowed, false))
                     .collect(Collectors.toList());
    }

    private List<AlarmEvent> getEvents(List<UUID> ids) {
        // Runs one queryStatus per id, using an event-id equality filter, and keeps only the first
        // match. Results follow the order of the ids, and unmatched ids are skipped. So n ids cost
        // n queries.
        List<AlarmEvent> events = new ArrayList<>();
        ids.forEach(e -> {
            AlarmQueryResult result = alarmManager.queryStatus(new AlarmFilterBuilder()
                .eventIdFilter(e.toString(), ComparisonOperator.Equal)
                .build());
            if (!result.isEmpty()) {
                events.add(result.get(0));
            }
        });
        return events;
    }

    /**
     * Acknowledges the alarms specified in the {@code event} with the given note.
     *
     * @param event an {@link AcknowledgeAlarmsEvent} containing a list of alarm event ids to acknowledge and
     *              the acknowledgement note
     */
    private void onAcknowledge(AcknowledgeAlarmsEvent event) {
        final List<AlarmEvent> ackEvents = getEvents(event.events);

        // Counts the events that require notes. For example, with three ids where one has
        // AckNotesReqd true and the notes are "  ", the count is 1 and the notes are blank, so
        // nothing is acknowledged and only acknowledge-notes-required is fired.
        int notesRequired = 0;
        for (AlarmEvent ev : ackEvents) {
            notesRequired += ev.getNonNull(CommonAlarmProperties.AckNotesReqd, false) ? 1 : 0;
        }
        if (notesRequired > 0 && StringUtils.isBlank(event.notes)) {
            fireAcknowledgeNotesRequired();
        } else {
            // The acknowledgement data is timestamped at the current millisecond. It holds the
            // user as a qualified path and as its simple string form, and the notes only when they
            // are not blank.
            EventData ackData = new EventData(System.currentTimeMillis());
            ackData.set(CommonAlarmProperties.AckUser, getAuthUser());
            ackData.set(CommonAlarmProperties.AckUserName, getAuthUser().toStringSimple());
            if (!StringUtils.isBlank(event.notes)) {
                ackData.set(CommonAlarmProperties.AckNotes, event.notes);
            }
            // Uses the original id list, including ids that getEvents could not find. The returned
            // set holds the ids that failed.
            Set<UUID> failedAcks = alarmManager.acknowledgeBulk(event.events, ackData);
            if (failedAcks.isEmpty()) {
                // On success, every requested id is reported, not only those that were found.
                fireAcknowledgedEvent(event.events);
            } else {
                fireAcknowledgedFailedEvent(new ArrayList<>(failedAcks));
            }
        }
    }

    /**
     * Unshelves the {@code paths} specified in the {@code event}.
     * <p>
     * Upon completion, an "unshelved" client event is sent containing the given paths, or an
     * "unshelve-failed" event is sent containing the given paths if unshelving failed.
     *
     * @param event a {@link UnshelveAlarmsEvent} containing a list of paths to unshelve
     */
    private void onUnshelve(UnshelveAlarmsEvent event) {
        // Each path string is parsed with parseSafe. The response echoes the raw strings rather
        // than the parsed paths.
        ArrayList<Path> qualifiedPaths = event.paths.stream()
            .map(QualifiedPath::parseSafe)
            .collect(Collectors.toCollection(ArrayList::new));

        // A shelve call with a timeout of 0 is what performs the unshelve here.
        Boolean result = alarmManager.shelve(qualifiedPaths, 0, getAuthUser());

        if (Boolean.TRUE.equals(result)) {
            fireUnshelvedEvent(event.paths);
        } else {
            fireUnshelveFailedEvent(event.paths);
        }
    }

    /**
     * Unshelves the {@code path} specified in the {@code event}.
     * <p>
     * Upon completion, an "unshelved-individual" client event is sent containing the path, or an
     * "unshelve-individual-failed" event is sent containing the path if unshelving failed.
     *
     * @param event a {@link UnshelveAlarmEvent} containing the path to unshelve
     */
    private void onUnshelveIndividual(UnshelveAlarmEvent event) {
        Path p = QualifiedPath.parseSafe(event.path);

        // The same shelve call with timeout 0, applied to a single parsed path.
        Boolean result = alarmManager.shelve(Collections.singletonList(p), 0, getAuthUser());

        if (Boolean.TRUE.equals(result)) {
            fireUnshelvedIndividualEvent(event.path);
        } else {
            fireUnshelveIndividualFailedEvent(event.path);
        }
    }

    private void onAlarmDetails(AlarmDetailsEvent event) {
        // Reuses getEvents with a one-element list, so an unknown id yields an empty list and the
        // details-failed event.
        List<AlarmEvent> events = getEvents(Collections.singletonList(event.event));

        if (!events.isEmpty()) {
            // The pattern includes milliseconds and the numeric zone offset, for example
            // 2000-01-01 10:00:00.123+0000 style text.
            fireAlarmDetailsEvent(getAlarmDetails(events.get(0),
                new DefaultTimeZoneSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")));
        } else {
            fireAlarmDetailsFailedEvent(event.event);
        }
    }

    private JsonObject getAlarmDetails(AlarmEvent alarm, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        // The "config" category is always present. AckDuration is renamed "unackDuration".
        // onActive is added when active data exists, onClear only when the alarm is also cleared,
        // and onAck only when it is also acked.
        JsonObject details = new JsonObject();

        JsonObject configData = new JsonObject();
        for (Property<?> property : CommonAlarmProperties.CONFIG_PROPS) {
            String name = property.equals(CommonAlarmProperties.AckDuration) ? "unackDuration" : property.getName();
            configData.add(name, gson.toJsonTree(getDisplayValue(alarm, property, dateFormatter)));
        }
        details.add(AlarmDetailsCategory.CONFIG, configData);

        if (alarm.getActiveData() != null) {
            details.add(AlarmDetailsCategory.ACTIVE, getEventData(alarm.getActiveData(), dateFormatter));
        }

        if (alarm.getClearedData() != null && alarm.isCleared()) {
            details.add(AlarmDetailsCategory.CLEAR, getEventData(alarm.getClearedData(), dateFormatter));
        }

        if (alarm.getAckData() != null && alarm.isAcked()) {
            details.add(AlarmDetailsCategory.ACK, getEventData(alarm.getAckData(), dateFormatter));
        }

        return details;
    }

    private void fireShelvedEvent(List<UUID> events) {
        // The success and failure helpers for shelve and acknowledge send the ids under "events"
        // as a JSON array; the unshelve helpers send "paths".
        JsonObject event = new JsonObject();
        event.add("events", gson.toJsonTree(events));
        fireEvent(ResponseEvent.SHELVED, event);
    }

    private void fireUnshelvedEvent(List<String> paths) {
        JsonObject event = new JsonObject();
        event.add("paths", gson.toJsonTree(paths));
        fireEvent(ResponseEvent.UNSHELVED, event);
    }

    private void fireShelveFailedEvent(List<UUID> events) {
        JsonObject event = new JsonObject();
        event.add("events", gson.toJsonTree(events));
        fireEvent(ResponseEvent.SHELVE_FAILED, event);
    }

    private void fireUnshelveFailedEvent(List<String> paths) {
        JsonObject event = new JsonObject();
        event.add("paths", gson.toJsonTree(paths));
        fireEvent(ResponseEvent.UNSHELVE_FAILED, event);
    }

    private void fireAcknowledgedEvent(List<UUID> events) {
        JsonObject event = new JsonObject();
        event.add("events", gson.toJsonTree(events));
        fireEvent(ResponseEvent.ACKNOWLEDGED, event);
    }

    private void fireAcknowledgedFailedEvent(List<UUID> events) {
        JsonObject event = new JsonObject();
        event.add("events", gson.toJsonTree(events));
        fireEvent(ResponseEvent.ACKNOWLEDGE_FAILED, event);
    }

    private void fireAcknowledgeNotesRequired() {
        // Carries no payload. The client only needs to know that it must ask for notes and retry.
        fireEvent(ResponseEvent.ACKNOWLEDGE_NOTES_REQUIRED, new JsonObject());
    }

    private void fireUnshelvedIndividualEvent(String path) {
        // The single-path responses carry the original path string under "path".
        JsonObject obj = new JsonObject();
        obj.addProperty("path", path);
        fireEvent(ResponseEvent.UNSHELVED_INDIVIDUAL, obj);
    }

    private void fireUnshelveIndividualFailedEvent(String path) {
        JsonObject obj = new JsonObject();
        obj.addProperty("path", path);
        fireEvent(ResponseEvent.UNSHELVE_INDIVIDUAL_FAILED, obj);
    }

    private void fireAlarmDetailsEvent(JsonObject details) {
        fireEvent(ResponseEvent.ALARM_DETAILS, details);
    }

    private void fireAlarmDetailsFailedEvent(UUID event) {
        JsonObject obj = new JsonObject();
        // Converts the id with TypeUtilities.toString so the failure response names the requested
        // alarm.
        obj.addProperty("event", TypeUtilities.toString(event));
        fireEvent(ResponseEvent.ALARM_DETAILS_FAILED, obj);
    }

    /**
     * Wraps and sends the given {@code data} to the client as a fetchable.
     */
    private void sendData(JsonElement data) {
        Session session = component.getSession();

        // The payload goes into the session's fetchable cache. The client receives only the
        // returned id under "fetchUrl" and fetches the data separately.
        String fetchId = session.getPerspectiveContext().getFetchableCache().addFetchable(session, data);

        // Fired through submitOrRun on the session queue.
        queue.submitOrRun(() -> fireEvent(
            ResponseEvent.DATA,
            JsonUtilities.asJsonObject("fetchUrl", fetchId)
        ));
    }

    /**
     * Hooks into the Perspective polling future to query for and return current and shelved alarm statuses.
     *
     * @return a cached {@link CompletableFuture} of the query results
     */
    private CompletableFuture<ProcessedResult> fetchAlarmStatusFuture() {
        // Cached Results are reused for at most one poll period, but never less than 250 ms. For
        // example, a rate of 100 gives 250 and a rate of 5000 gives 5000.
        long maxAge = Math.max(250, queryPoll.getRateMillis());
        ValueCache cache = component.getSession().getPerspectiveContext().getValueCache();

        // The blocking query is keyed on the current Params, so a fetch with equal Params within
        // maxAge can reuse Results instead of querying again. Processing then runs on the
        // Perspective executor and reads the current column list and extension functions each
        // time, even for cached Results.
        return cache.getValue(
            queryParamRef.get(),
            AlarmStatusTableModelDelegate::fetchAlarmStatusBlocking,
            maxAge,
            TimeUnit.MILLISECONDS
        ).thenApplyAsync(this::processAlarmStatusFuture, component.getSession()
            .getPerspectiveContext()
            .getExecutorService());
    }

    /**
     * Actually perform a query for the shelved and active alarms given the alarm filters in {@code params}.
     *
     * @param params the {@link Params} containing the alarm manager and alarm filter to use for
     *               the query
     * @return a {@link Results} object containing the shelved and active alarm query results
     */
    private static Results fetchAlarmStatusBlocking(Params params) {
        BlockingWork.begin();

        // The shelved paths are fetched without the filter; only the active-alarm query uses
        // params.filter.
        List<ShelvedPath> shelvedPathList = params.manager.getShelvedPaths();
        AlarmQueryResult activeAlarmResults = params.manager.queryStatus(params.filter);

        return new Results(shelvedPathList, activeAlarmResults);
    }

    /**
     * Process raw alarm status data into displayable data.
     *
     * @param results the raw shelved path and active alarm query results
     * @return a {@link ProcessedResult} holding the "active" and "shelved" JSON arrays
     */
    private ProcessedResult processAlarmStatusFuture(Results results) {
        // Created once per processing pass and shared by every row in that pass.
        DefaultTimeZoneSimpleDateFormat dateFormatter =
            new DefaultTimeZoneSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

        List<ShelvedPath> shelvedPathList = results.shelvedPathList;
        AlarmQueryResult activeAlarmResults = results.activeAlarmResults;

        // Get our extension functions
        Optional<ExtensionFunction> filterShelvedAlarm = component.findExtensionFunction("filterShelvedAlarm");
        // Collects only the shelved rows that pass the optional filterShelvedAlarm extension
        // function.
        JsonArray shelvedAlarms = new JsonArray();

        // Get our JSON shelved alarms that aren't filtered by the shelved paths extension function
        long sPathsStart = System.nanoTime();
        // Null entries in the shelved list are skipped.
        shelvedPathList.forEach(path -> {
            if (path != null) {
                String user;
                if (path.getUser() == null) {
                    log.debugf("Alarm shelved by null user: %s", path.getPath().toString());
                    // A shelved path with no user is shown as shelved by the simple form of
                    // usr:Unknown, and logged at debug level.
                    user = QualifiedPath.of("usr", "Unknown").toStringSimple();
                } else {
                    user = path.getUser().toStringSimple();
                }

                JsonObject shelved = new JsonObject();
                shelved.addProperty("sourcePath", path.getPath().toString());
                shelved.addProperty("shelvedBy", user);
                // The expiry is sent as epoch milliseconds from getTime.
                shelved.addProperty("expires", path.getExpiration().getTime());

                // The script receives an adapter over the row JSON. Without the filterShelvedAlarm
                // function, every row passes.
                boolean pass = filterShelvedAlarm
                    .map(fn -> fn.invoke(Boolean.class, true, new PyJsonObjectAdapter(shelved)))
                    .orElse(true);

                if (pass) {
                    shelvedAlarms.add(shelved);
                }
            }
        });

        // The measured time includes the time spent in the extension function. It is always
        // traced, and a warning is logged from one minute up: 65000 ms gives 1 minute and a
        // warning, while 59999 ms gives 0 and none.
        long shelvedDur = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sPathsStart);
        log.tracef(
            "Alarm Status Table %s took %dms to process %d shelved path query results.",
            diagnosticId, shelvedDur, shelvedAlarms.size());

        long shelvedDurMins = TimeUnit.MILLISECONDS.toMinutes(shelvedDur);
        if (shelvedDurMins >= 1L) {
            log.warnf(
                "Alarm Status Table at %s took %d minutes to process %d shelved path query results.  "
                    + "Avoid any blocking work in the 'filterShelvedAlarm' extension function, and consider using "
                    +
                    "condition filters to reduce the number of query results.",
                diagnosticId, shelvedDurMins, shelvedAlarms.size());
        }

        // Get our JSON active alarms that aren't filtered by the active alarms extension function
        JsonArray activeAlarms = new JsonArray();
        // Looked up again on every pass, like the shelved filter, so a script added or removed
        // later takes effect on the next poll.
        Optional<ExtensionFunction> filterAlarm = component.findExtensionFunction("filterAlarm");

        // Get our associated properties as Property<>
        List<Property<?>> associatedProperties = activeAssociatedColumnsRef.get()
            .stream()
            .map(BasicProperty::of)
            .collect(Collectors.toList());

        // Get our JSON active alarms
        long activeAlarmsProcessStartTime = System.nanoTime();
        // Each non-null result is offered to filterAlarm as a PyAlarmEventImpl. A passing row gets
        // the fixed list of 22 common properties, then the associated columns.
        activeAlarmResults.forEach(result -> {
            if (result != null) {
                boolean pass = filterAlarm
                    .map(fn -> fn.invoke(Boolean.class, true, new PyAlarmEventImpl(result)))
                    .orElse(true);

                if (pass) {
                    JsonObject activeEvent = new JsonObject();

                    addCommonAlarmProperties(activeEvent, result, Arrays.asList(
                        CommonAlarmProperties.IsAcked,
                        CommonAlarmProperties.IsClear,
                        CommonAlarmProperties.Name,
                        CommonAlarmProperties.Notes,
                        CommonAlarmProperties.Priority,
                        CommonAlarmProperties.Source,
                        CommonAlarmProperties.State,
                        CommonAlarmProperties.EventId,
                        CommonAlarmProperties.ClearPipeline,
                        CommonAlarmProperties.EventValue,
                        CommonAlarmProperties.Deadband,
                        CommonAlarmProperties.IsActive,
                        CommonAlarmProperties.Label,
                        CommonAlarmProperties.ActiveTime,
                        CommonAlarmProperties.AckNotes,
                        CommonAlarmProperties.AckUser,
                        CommonAlarmProperties.EventTime,
                        CommonAlarmProperties.AckPipeline,
                        CommonAlarmProperties.ActivePipeline,
                        CommonAlarmProperties.ClearTime,
                        CommonAlarmProperties.DisplayPath,
                        CommonAlarmProperties.AckTime
                    ), dateFormatter);

                    // Added after the common properties, so an associated column whose name
                    // matches a common property replaces that member in the row.
                    addAssociatedAlarmProperties(activeEvent, result, associatedProperties, dateFormatter);

                    activeAlarms.add(activeEvent);
                }
            }
        });

        long  activeDur = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - activeAlarmsProcessStartTime);
        log.tracef(
            "Alarm Status Table %s took %dms to process %d active alarm query results.",
            diagnosticId, activeDur, activeAlarms.size());

        long activeDurMins = TimeUnit.MILLISECONDS.toMinutes(activeDur);
        // The same one-minute threshold as for shelved paths, here applied to active alarm
        // processing.
        if (activeDurMins >= 1L) {
            log.warnf(
                "Alarm Status Table at %s took %d minutes to process %d active alarm query results.  "
                    + "Avoid any blocking work in the 'filterAlarm' extension function, and consider using condition " +
                    "filters to reduce the number of query results.",
                diagnosticId, activeDurMins, activeAlarms.size());
        }

        // The shape sent to the client: {active: [...], shelved: [...]}.
        JsonObject data = new JsonObject();
        data.add("active", activeAlarms);
        data.add("shelved", shelvedAlarms);
        return new ProcessedResult(data);
    }

    /**
     * Hooks into the Perspective polling future to shape the query results.
     *
     * @param result  the alarm state query results
     * @param problem the problem that occurred during the query, if any
     */
    private void receiveAlarmStatus(ProcessedResult result, Throwable problem) {
        // On failure the error is logged at most once per minute and the method returns early. The
        // memoized data and the manual-refresh flag stay unchanged, so data-refreshed waits for a
        // successful result.
        if (problem != null) {
            // Logged at most once per minute
            LogUtil.logOncePerMinute(log, Level.ERROR,
                "Alarm Status Table at " + diagnosticId + " failed to query alarms", problem);

            return;
        }

        try {
            // Compares the new JSON object with the last one sent, so identical poll results are
            // not sent again.
            boolean shouldUpdate = !java.util.Objects.equals(memoizedDataRef.get(), result.data);
            if (shouldUpdate) {
                log.tracef("New data found for Alarm Status Table at %s.  Sending new data to client.", diagnosticId);

                // Sent before memoizing. If sending throws, the memo keeps the old data, and the
                // next poll with the same data is sent again.
                sendData(result.data);
                memoizedDataRef.set(result.data);
            }
        } catch (Exception e) {
            log.error("Alarm Status Table failed to query alarms", e);
        } finally {
            // Runs whether or not the data changed, so a manual refresh always ends with exactly
            // one data-refreshed event once a result arrives.
            if (Boolean.TRUE.equals(manualRefreshRef.get())) {
                manualRefreshRef.set(false);

                // let the client know that we're done
                fireEvent(ResponseEvent.DATA_REFRESHED, new JsonObject());
            }
        }
    }

    /**
     * The query parameters for the alarm status query.
     *
     * @param manager      the alarm manager used to query alarms
     * @param filterSource the qualified value used as the filter source for the {@code filter}
     *                     field
     */
    public static class Params {
        /**
         * Query key for the value cache. Equality uses only the manager and the filter source,
         * because the filter is derived from the source.
         */
        private final AlarmManager manager;
        private final QualifiedValue filterSource;
        private final AlarmFilter filter;

        public Params(AlarmManager manager, QualifiedValue filterSource) {
            // The filter map is built from the source before any field is set.
            EnumMap<Filter, Object> filters = getFilters(filterSource);

            this.manager = manager;
            this.filterSource = filterSource;
            this.filter = buildAlarmFilter(filters);
        }

        /**
         * Build the {@link AlarmFilter} from the given filters.
         */
        private AlarmFilter buildAlarmFilter(EnumMap<Filter, Object> filters) {
            // Entries that the filter builder never set are passed to AlarmFilterBuilder as null
            // arrays.
            return new AlarmFilterBuilder()
                .providerFilter((String[]) filters.get(Filter.PROVIDER))
                .sourceFilter((String[]) filters.get(Filter.SOURCE))
                .displayPathThenSourceFilter((String[]) filters.get(Filter.DISPLAY_PATH))
                .isState((AlarmState[]) filters.get(Filter.STATES))
                .isPriority((AlarmPriority[]) filters.get(Filter.PRIORITIES))
                .build();
        }

        /**
         * Build a map of the filters defined by the given {@code filterSource}
         */
        private EnumMap<Filter, Object> getFilters(@Nullable QualifiedValue value) {
            // Chains the condition, priority and state steps and returns the resulting map.
            return new AlarmStatusQueryFiltersBuilder(value)
                .addConditions()
                .addPriorities()
                .addStates()
                .build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params params = (Params) o;
            // Objects.equals lets two Params with null filter sources compare equal; manager is
            // dereferenced directly and must be non-null.
            return manager.equals(params.manager) && Objects.equals(filterSource, params.filterSource);
        }

        @Override
        public int hashCode() {
            return Objects.hash(manager, filterSource);
        }
    }

    /**
     * The raw output of one blocking query, shared through the value cache by every fetch with
     * equal Params.
     */
    public static class Results {
        final List<ShelvedPath> shelvedPathList;
        final AlarmQueryResult activeAlarmResults;

        public Results(List<ShelvedPath> shelvedPathList, AlarmQueryResult activeAlarmResults) {
            this.shelvedPathList = shelvedPathList;
            this.activeAlarmResults = activeAlarmResults;
        }
    }

    /**
     * The processed result of a poll, ready to be sent to the client.
     */
    public static class ProcessedResult {
        /**
         * The JSON object compared against memoizedDataRef and sent to the client.
         */
        final JsonObject data;

        public ProcessedResult(JsonObject data) {
            this.data = data;
        }
    }

    private static class ShelveAlarmsEvent {
        /**
         * The event ids and the timeout are parsed by gson from the client payload; the timeout is
         * passed to shelve unchanged.
         */
        public final List<UUID> events;
        int timeout;

        public ShelveAlarmsEvent(List<UUID> events, int timeout) {
            this.events = events;
            this.timeout = timeout;
        }
    }

    private static class AcknowledgeAlarmsEvent {
        /**
         * The event ids and the optional notes, parsed by gson from the acknowledge payload.
         */
        final List<UUID> events;
        String notes;

        AcknowledgeAlarmsEvent(List<UUID> events, String notes) {
            this.events = events;
            this.notes = notes;
        }
    }

    private static class UnshelveAlarmsEvent {
        /**
         * The raw path strings; they are parsed when used and echoed back in the response.
         */
        final List<String> paths;

        UnshelveAlarmsEvent(List<String> paths) {
            this.paths = paths;
        }
    }

    private static class UnshelveAlarmEvent {
        String path;

        UnshelveAlarmEvent(String path) {
            this.path = path;
        }
    }

    private static class AlarmDetailsEvent {
        /**
         * The single event id whose details are requested.
         */
        UUID event;

        AlarmDetailsEvent(UUID event) {
            this.event = event;
        }
    }

    /**
     * Event names sent by the client and matched in handleEvent.
     */
    private static class RequestEvent {
        static final String DATA = "data";
        static final String SHELVE = "shelve";
        static final String ACKNOWLEDGE = "acknowledge";
        static final String UNSHELVE = "unshelve";
        static final String UNSHELVE_INDIVIDUAL = "unshelve-individual";
        static final String ALARM_DETAILS = "alarm-details";
        static final String REFRESH_DATA = "refresh-data";
    }

    /**
     * Event names sent back to the client. DATA uses the same string as the matching request.
     */
    private static class ResponseEvent {
        static final String DATA = "data";
        static final String SHELVED = "shelved";
        static final String ACKNOWLEDGED = "acknowledged";
        static final String UNSHELVED = "unshelved";
        static final String SHELVE_FAILED = "shelve-failed";
        static final String ACKNOWLEDGE_FAILED = "acknowledge-failed";
        static final String ACKNOWLEDGE_NOTES_REQUIRED = "acknowledge-notes-required";
        static final String UNSHELVE_FAILED = "unshelve-failed";
        static final String UNSHELVED_INDIVIDUAL = "unshelved-individual";
        static final String UNSHELVE_INDIVIDUAL_FAILED = "unshelve-individual-failed";
        static final String ALARM_DETAILS = "alarm-details";
        static final String ALARM_DETAILS_FAILED = "alarm-details-failed";
        static final String REFRESHING_DATA = "refreshing-data";
        static final String DATA_REFRESHED = "data-refreshed";
    }

    /**
     * Dotted paths into the component's props tree.
     */
    private static class PropPath {
        private static final String REFRESH_RATE = "refreshRate";
        private static final String ACTIVE_FILTER_STATES = "filters.active.states";
        private static final String ACTIVE_FILTER_PRIORITIES = "filters.active.priorities";
        private static final String ACTIVE_FILTER_CONDITIONS = "filters.active.conditions";
        private static final String ACTIVE_ASSOCIATED_COLUMNS = "columnsAssociated.active";
    }

    /**
     * Top-level keys of the alarm details response.
     */
    private static class AlarmDetailsCategory {
        static final String CONFIG = "config";
        static final String ACTIVE = "onActive";
        static final String CLEAR = "onClear";
        static final String ACK = "onAck";
    }

    /**
     * Overrides only addStates; conditions and priorities come from the base builder.
     */
    static class AlarmStatusQueryFiltersBuilder extends QueryFilterBuilder {
        AlarmStatusQueryFiltersBuilder(QualifiedValue queryFilters) {
            super(queryFilters);
        }

        @Override
        QueryFilterBuilder addStates() {
            // Reads the "states" map and adds each of the four states whose boolean is true. For
            // example {activeUnacked:true, clearAcked:true} gives [ActiveUnacked, ClearAcked].
            // When none is true, no STATES entry is put, so buildAlarmFilter passes null for
            // states.
            QualifiedValue s = filters.get("states");
            if (s != null && PropertyTree.isQualifiedValueMap(s.getValue())) {
                HashMap<String, QualifiedValue> statesMap = (HashMap<String, QualifiedValue>) s.getValue();
                List<AlarmState> states = new ArrayList<>();
                addStateFilter("activeUnacked", AlarmState.ActiveUnacked, statesMap, states);
                addStateFilter("activeAcked", AlarmState.ActiveAcked, statesMap, states);
                addStateFilter("clearUnacked", AlarmState.ClearUnacked, statesMap, states);
                addStateFilter("clearAcked", AlarmState.ClearAcked, statesMap, states);

                if (!states.isEmpty()) {
                    propFilters.put(Filter.STATES, states.toArray(new AlarmState[] {}));
                }
            }
            return this;
        }

        private void addStateFilter(String key, AlarmState alarmState, HashMap<String, QualifiedValue> from,
                                    List<AlarmState> to) {
            if (isBooleanFilterTrue(key, from)) {
                to.add(alarmState);
            }
        }
    }

    private QualifiedPath getAuthUser() {
        // Returns usr with the session's user name, or usr:Unknown when the session has no
        // authenticated user.
        Optional<WebAuthUser> optionalUser = component.getSession().getWebAuthStatus().getUser();
        QualifiedPath userPath;
        if (optionalUser.isPresent()) {
            WebAuthUser user = optionalUser.get();
            userPath = QualifiedPath.of("usr", user.getUserName());
        } else {
            userPath = QualifiedPath.of("usr", "Unknown");
        }
        return userPath;
    }

    /**
     * Builds one category of the details response, such as onActive, from every property held in
     * the event data.
     */
    private JsonObject getEventData(EventData event, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        JsonObject jsonObject = new JsonObject();
        addEventProperties(jsonObject, event, dateFormatter);
        return jsonObject;
    }

    private void addEventProperties(
        JsonObject jsonObject,
        EventData event,
        DefaultTimeZoneSimpleDateFormat dateFormatter
    ) {
        for (Property<?> property : event.getProperties()) {
            // Uses the property's own name as the key; unlike the config and row helpers, there is
            // no unackDuration rename here.
            jsonObject.add(property.getName(), gson.toJsonTree(getEventDataDisplayValue(event, property, dateFormatter)));
        }
    }

    private void addAssociatedAlarmProperties(
        JsonObject jsonObject,
        AlarmEvent event,
        List<Property<?>> properties,
        DefaultTimeZoneSimpleDateFormat dateFormatter
    ) {
        for (Property<?> property : properties) {
            // Uses each column name as given, with no renaming.
            jsonObject.add(property.getName(), gson.toJsonTree(getDisplayValue(event, property, dateFormatter)));
        }
    }

    private void addCommonAlarmProperties(
        JsonObject jsonObject,
        AlarmEvent event,
        List<Property<?>> properties,
        DefaultTimeZoneSimpleDateFormat dateFormatter
    ) {
        for (Property<?> property : properties) {
            // The same AckDuration-to-unackDuration rename as in getAlarmDetails, so both outputs
            // use one key.
            String name = property.equals(CommonAlarmProperties.AckDuration) ? "unackDuration" : property.getName();
            jsonObject.add(name, gson.toJsonTree(getDisplayValue(event, property, dateFormatter)));
        }
    }

    private Object getEventDataDisplayValue(
        EventData event,
        Property<?> property,
        DefaultTimeZoneSimpleDateFormat dateFormatter
    ) {
        // A null value becomes an empty string before any conversion. getOrDefault is called
        // twice.
        Object value = event.getOrDefault(property) != null ? event.getOrDefault(property) : "";

        // For well-known properties, a Path is reduced to its last component and a Date is
        // formatted, before the string conversion below. Any other property is encoded as deep
        // JSON with dollar-qualified encoding.
        if (WellKnownAlarmPropertyDirectory.contains(property)) {
            if (value instanceof Path) {
                value = ((Path) value).getLastPathComponent();
            }

            if (value instanceof Date) {
                value = dateFormatter.format((Date) value);
            }

            // If the property isn't a primitive value,
            // then convert it to it's string representation
            if (value != null && !value.getClass().isPrimitive()) {
                value = TypeUtilities.toString(value);
            }
        } else {
            value = BindingUtils.toJsonDeep(value, BindingUtils.JsonEncoding.DollarQualified);
        }

        return value;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private Object getDisplayValue(
        AlarmEvent alarmEvent,
        Property<?> column,
        DefaultTimeZoneSimpleDateFormat dateFormatter
    ) {
        // A value missing from the alarm becomes an empty string, which the well-known branch
        // converts as text.
        Object value = alarmEvent.getOrDefault(column);

        if (value == null) {
            value = "";
        }

        // If we're dealing with a well-known property
        if (WellKnownAlarmPropertyDirectory.contains(column)) {
            // DisplayPath and Label replace the raw value with the event's own accessors, so the
            // display path falls back to the source.
            if (column.equals(CommonAlarmProperties.DisplayPath)) {
                value = alarmEvent.getDisplayPathOrSource();
            }

            if (column.equals(CommonAlarmProperties.Label)) {
                value = alarmEvent.getLabel();
            }

            // The acknowledging user is shown by the stored user name when one exists, otherwise
            // by the last component of the user path.
            if (column.equals(CommonAlarmProperties.AckUser)) {
                String userName = alarmEvent.getOrDefault(CommonAlarmProperties.AckUserName);

                if (userName != null) {
                    value = userName;
                } else if (value instanceof Path) {
                    value = ((Path) value).getLastPathComponent();
                }
            }

            // If the property is a date time property, then format
            if ((column.equals(CommonAlarmProperties.EventTime) ||
                column.equals(CommonAlarmProperties.ActiveTime) ||
                column.equals(CommonAlarmProperties.AckTime) ||
                column.equals(CommonAlarmProperties.ClearTime)) &&
                value instanceof Date) {

                value = dateFormatter.format((Date) value);
            }

            // If the property isn't a primitive value,
            // then convert it to it's string representation
            if (value != null && !value.getClass().isPrimitive()) {
                value = TypeUtilities.toString(value);
            }
        } else {
            // Properties that are not well known, such as associated columns, keep their structure
            // as JSON through toJsonDeep instead of becoming strings.
            value = BindingUtils.toJsonDeep(value, BindingUtils.JsonEncoding.DollarQualified);
        }

        return value;
    }

}

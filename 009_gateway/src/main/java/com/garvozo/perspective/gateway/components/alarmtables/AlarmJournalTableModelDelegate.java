/*
 * Shows alarm journal records in a table component and keeps them current. Query parameters are
 * built from the component's props and held as an immutable Params value that prop-change
 * callbacks replace before asking a poller to run. The poller calls queryAlarmJournalFuture and
 * hands its result to receiveAlarmJournalResults, which turns the records into JSON rows. Those
 * rows go to the client as a fetchable URL, but only when they differ from the last copy kept for
 * comparison. A map from per-row random keys to alarm events lets later client alarm-details
 * requests be answered. Prop subscriptions exist only between onStartup and onShutdown.
 */
package com.garvozo.perspective.gateway.components.alarmtables;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.DefaultTimeZoneSimpleDateFormat;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ExtensionFunction;
import com.garvozo.perspective.gateway.api.ScriptCallable;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.binding.ValueCache;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.threading.BlockingWork;
import com.garvozo.perspective.gateway.threading.PerspectivePollingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Keeps its changing state in atomic references because prop callbacks, tasks on the session queue
 * and query work on the context's executor service all read and replace it.
 */
public class AlarmJournalTableModelDelegate extends ComponentModelDelegate {
    public static final String ID = "ia.display.alarmjournaltable";
    private final AlarmManager alarmManager;

    /**
     * The session's execution queue, used for refresh work, for firing data events and for sending
     * the empty payload when no journal result exists.
     */
    private final ExecutionQueue queue;
    private final PropertyTree props;
    private final Gson gson;

    /**
     * Runs the journal query at the rate read from the refreshRate prop, with 30_000 ms passed as
     * its default, and also on demand through submitIfIdle from the change handlers.
     */
    private final PerspectivePollingFuture<ProcessedAlarmQueryResult> queryPoll;

    /**
     * Field names taken from the columnsAssociated prop; each becomes an extra property on every
     * row sent, but never on the rows kept for comparison.
     */
    private final AtomicReference<List<String>> associatedColumnsRef;
    /**
     * Maps the random key written into each sent row as __alarmKey__ to its alarm event. It is
     * replaced only in the same step as a new payload, so keys in the client's current data
     * resolve.
     */
    private final AtomicReference<HashMap<UUID, AlarmEvent>> alarmsMapRef;
    private final AtomicReference<Params> queryParamsRef;
    /**
     * Rows last sent, without alarm keys or associated columns. Change detection compares against
     * this because the random keys differ on every poll.
     */
    private final AtomicReference<JsonObject> dataToDiffRef;
    /**
     * Full payload last sent, returned as-is for a client "data" request without running a query;
     * it is an empty object until the first send.
     */
    private final AtomicReference<JsonObject> dataToSendRef;
    /**
     * Set by refreshData and cleared by the next result that reaches the finally block, so
     * data-refreshed is fired once per manual refresh.
     */
    private final AtomicBoolean manualRefreshRef;
    private final String diagnosticId;

    /**
     * Null until onStartup creates the subscriptions.
     */
    private PropertyTree.Subscription[] treeSubscriptions;

    public AlarmJournalTableModelDelegate(Component component) {
        super(component);
        queue = component.getSession().queue();
        props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        gson = new Gson();
        alarmManager = component.getSession().getGatewayContext().getAlarmManager();

        // Columns are read once at construction; after that only onColumnsChange replaces them.
        associatedColumnsRef = new AtomicReference<>(getAssociatedColumnNames(props.read(PropPath.ASSOCIATED_COLUMNS).orElse(null)));
        manualRefreshRef = new AtomicBoolean(Boolean.FALSE);
        // Params are read from props once here; afterwards they change only through the derive
        // methods called by the change handlers and refreshData.
        queryParamsRef = new AtomicReference<>(readParamsFromProps());

        diagnosticId = "[" + component.getComponentAddressPath() + "]";
        // The poller calls queryAlarmJournalFuture to start each query and passes its value or
        // failure to receiveAlarmJournalResults; diagnosticId tags its name and the log messages.
        queryPoll = new PerspectivePollingFuture<>(
            component.getSession().getPerspectiveContext(),
            props,
            PropPath.REFRESH_RATE, 30_000L,
            this::queryAlarmJournalFuture, this::receiveAlarmJournalResults,
            "alarm-journal-query" + diagnosticId
        );

        dataToSendRef = new AtomicReference<>(new JsonObject());
        // The comparison copy starts as {"alarms": []}, so a first query that returns nothing
        // yields a null result and no empty payload is sent.
        dataToDiffRef = new AtomicReference<>(JsonUtilities.asJsonObject("alarms", new JsonArray()));
        alarmsMapRef = new AtomicReference<>(new HashMap<>());
    }

    /**
     * Fires refreshing-data at once and flags the refresh. Then, on the session queue, it drops
     * the cached result for the current params, rebuilds the filters from props and asks the
     * poller to run. The cache entry invalidated is the one for the params before the filter
     * rebuild.
     */
    @ScriptCallable
    public void refreshData() {
        fireEvent(ResponseEvent.REFRESHING_DATA, new JsonObject());
        manualRefreshRef.set(Boolean.TRUE);

        queue.submit(() -> {
            try {
                // Bump cache invalidation
                component.getSession().getPerspectiveContext().getValueCache().invalidateValue(queryParamsRef.get());
                // Rebuild query params & poll immediately.
                queryParamsRef.updateAndGet(params -> params.deriveWithFilters(getQualifiedAlarmFilters()));
                queryPoll.submitIfIdle();
            } catch (Exception e) {
            }
        });
    }

    @Override
    public void onStartup() {
        // The poller is started before the prop subscriptions are created.
        queryPoll.startup();
        subscribeSubscriptions();
    }

    @Override
    public void onShutdown() {
        // Subscriptions are removed first, so change handlers stop calling submitIfIdle before the
        // poller is shut down.
        unsubscribeSubscriptions();
        queryPoll.shutdown();
    }

    private void subscribeSubscriptions() {
        // The three filter paths share one handler, which rereads all three filter props rather
        // than using only the value that changed.
        this.treeSubscriptions = new PropertyTree.Subscription[]{
            props.subscribe(PropPath.FILTER_CONDITIONS, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.FILTER_EVENTS, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.FILTER_PRIORITIES, Origin.ANY, this::onFiltersChange),
            props.subscribe(PropPath.NAME, Origin.ANY, this::onJournalNameChange),
            props.subscribe(PropPath.DATE_RANGE, Origin.ANY, this::onDateRangeChange),
            props.subscribe(PropPath.ASSOCIATED_COLUMNS, Origin.ANY, this::onColumnsChange)
        };
    }

    private void unsubscribeSubscriptions() {
        // The null check lets onShutdown run even when onStartup never did.
        if (treeSubscriptions != null)
            Arrays.stream(treeSubscriptions).forEach(PropertyTree.Subscription::unsubscribe);
    }

    /**
     * The time zone comes from the session, so realtime windows are computed in the client
     * session's zone.
     */
    private Params readParamsFromProps() {
        return new Params(
            alarmManager,
            getJournalNameFromProps(),
            ((InternalSession) component.getSession()).getTimeZoneId(),
            getDateRangeFromProps(),
            getQualifiedAlarmFilters()
        );
    }

    /**
     * An absent name prop returns an empty name without going through processJournalName, so the
     * single-profile default is not applied. A value that cannot be turned into a string is logged
     * and also gives an empty name.
     */
    private String getJournalNameFromProps() {
        String defaultName = "";
        Optional<QualifiedValue> optional = props.read(PropPath.NAME);
        if (optional.isPresent()) {
            QualifiedValue name = optional.get();
            try {
                return processJournalName(TypeUtilities.toString(name.getValue()));
            } catch (Exception e) {
                log.errorf("Alarm Journal Table name should be a string, instead found %s", name.getValue().toString(), e);
                return defaultName;
            }
        }
        return defaultName;
    }

    @SuppressWarnings("unchecked")
    private DateRange getDateRangeFromProps() {
        Optional<QualifiedValue> optional = props.read(PropPath.DATE_RANGE);
        if (optional.isPresent()) {
            Object range = optional.get().getValue();
            if (PropertyTree.isQualifiedValueMap(range)) {
                return new DateRange((Map<String, QualifiedValue>) range);
            }
        }
        return gson.fromJson(new JsonObject(), DateRange.class);
    }

    // With a single journal profile and no name given, that profile is used; unknown names resolve to empty.
    private String processJournalName(String newName) {
        List<String> profiles = alarmManager.getAvailableJournalProfiles();
        // For example, profiles ["A"] with name "" gives "A", while profiles ["A","B"] with name
        // "" gives "" because the blank name is not a listed profile.
        if (profiles.size() == 1 && (newName == null || newName.isBlank())) {
            return profiles.get(0);
        }
        if (profiles.contains(newName)) {
            return newName;
        }
        return "";
    }

    /**
     * Missing filter props are stored as null map values. The map is wrapped in a qualified value
     * so that Params equality, and with it the query cache key, compares filter content.
     */
    private QualifiedValue getQualifiedAlarmFilters() {
        HashMap<String, QualifiedValue> map = new HashMap<>();
        map.put("events", props.read(PropPath.FILTER_EVENTS).orElse(null));
        map.put("priorities", props.read(PropPath.FILTER_PRIORITIES).orElse(null));
        map.put("conditions", props.read(PropPath.FILTER_CONDITIONS).orElse(null));
        return new BasicQualifiedValue(map);
    }

    /**
     * When the changed value reads as null, nothing is rebuilt and the previous filters stay in
     * the query params.
     */
    private void onFiltersChange(PropertyTreeChangeEvent event) {
        QualifiedValue value = event.readValue();
        if (value != null) {
            queryParamsRef.updateAndGet(params -> params.deriveWithFilters(getQualifiedAlarmFilters()));
            queryPoll.submitIfIdle();
        } else {
            log.info("Alarm Journal Table filters value is null");
        }
    }

    /**
     * A name that is not a listed profile becomes empty. The next query then returns null, and if
     * rows are shown, processAlarmQueryResult yields an empty result with profileExists false, so
     * the table is cleared.
     */
    private void onJournalNameChange(PropertyTreeChangeEvent event) {
        QualifiedValue value = event.readValue();
        try {
            if (value.getValue() != null) {
                String journalName = processJournalName(TypeUtilities.toString(value.getValue()));
                queryParamsRef.updateAndGet(params -> params.deriveWithJournalName(journalName));
                queryPoll.submitIfIdle();
            }
        } catch (Exception e) {
            log.warnf("Alarm Journal Table name should be a string, instead found %s", value.getValue(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void onDateRangeChange(PropertyTreeChangeEvent event) {
        QualifiedValue qualifiedValue = event.readValue();
        try {
            Object value = qualifiedValue.getValue();
            if (PropertyTree.isQualifiedValueMap(value)) {
                DateRange newDateRange = new DateRange((Map<String, QualifiedValue>) value);
                queryParamsRef.updateAndGet(params -> params.deriveWithDateRange(newDateRange));
                queryPoll.submitIfIdle();
            }
        } catch (Exception e) {
            log.warn("Alarm Journal Table unable to read date range", e);
        }
    }

    /**
     * Column names live outside Params, so they are not part of the query cache key and are read
     * when each result is processed.
     */
    private void onColumnsChange(PropertyTreeChangeEvent event) {
        QualifiedValue value = event.readValue();
        if (value != null) {
            associatedColumnsRef.set(getAssociatedColumnNames(event.readValue()));
            queryPoll.submitIfIdle();
        }
    }

    @SuppressWarnings("rawtypes")
    private List<String> getAssociatedColumnNames(QualifiedValue columns) {
        List<String> names = new ArrayList<>();
        if (columns != null && PropertyTree.isQualifiedValueArray(columns.getValue())) {
            Arrays.stream((QualifiedValue[]) columns.getValue()).forEach(column -> {
                if (PropertyTree.isQualifiedValueMap(column.getValue())) {
                    QualifiedValue field = (QualifiedValue) ((HashMap) column.getValue()).get("field");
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
        JsonObject event = message.getEvent();
        String eventName = message.getEventName();
        try {
            switch (eventName) {
                case RequestEvent.DATA:
                    // Answers from the stored payload rather than querying again.
                    sendData(dataToSendRef.get());
                    break;
                case RequestEvent.ALARM_DETAILS:
                    onAlarmDetails(gson.fromJson(event, AlarmDetailsEvent.class));
                    break;
                case RequestEvent.REFRESH_DATA:
                    refreshData();
                    break;
                default:
                    log.warnf("The event %s is not a valid AlarmJournalTableModelDelegate event request.", eventName);
                    break;
            }
        } catch (Exception e) {
            log.errorf("Could not parse event payload for Alarm Journal Table %s event", eventName, e);
        }
    }

    /**
     * The row key is parsed from the payload's event field. A payload without that field throws
     * here, and handleEvent logs the failure. A key missing from the current map, for example one
     * from data sent before the last replacement, gets a failure event that echoes the key.
     */
    private void onAlarmDetails(AlarmDetailsEvent event) {
        JsonObject details = new JsonObject();
        UUID alarmKey = UUID.fromString(event.event.toString());
        HashMap<UUID, AlarmEvent> alarmsMap = alarmsMapRef.get();
        if (alarmsMap.containsKey(alarmKey)) {
            AlarmEvent alarmEvent = alarmsMap.get(alarmKey);
            details.add("properties", getAlarmDetails(alarmEvent, new DefaultTimeZoneSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")));
            details.addProperty("notes", getAlarmNotes(alarmEvent));
            fireAlarmDetailsEvent(details);
        } else {
            fireAlarmDetailsFailedEvent(event.event);
        }
    }

    private void fireAlarmDetailsEvent(JsonObject details) {
        fireEvent(ResponseEvent.ALARM_DETAILS, details);
    }

    private void fireAlarmDetailsFailedEvent(UUID event) {
        JsonObject obj = new JsonObject();
        obj.addProperty("event", TypeUtilities.toString(event));
        fireEvent(ResponseEvent.ALARM_DETAILS_FAILED, obj);
    }

    /**
     * The payload is stored in the session's fetchable cache, and only the returned URL is sent to
     * the client in a data event, through the session queue.
     */
    private void sendData(JsonElement data) {
        Session session = component.getSession();
        String fetchUrl = session.getPerspectiveContext().getFetchableCache().addFetchable(session, data);
        queue.submitOrRun(() -> fireEvent(ResponseEvent.DATA, JsonUtilities.asJsonObject("fetchUrl", fetchUrl)));
    }

    @SuppressWarnings("unused")
    private static class Params {
        private final AlarmManager alarmManager;
        private final String processedJournalName;
        private final String timezoneId;
        private final DateRange dateRange;

        @Nullable private final QualifiedValue filterSource;

        private Params(AlarmManager alarmManager, String processedJournalName, String timezoneId, DateRange dateRange, @Nullable QualifiedValue filterSource) {
            this.alarmManager = alarmManager;
            this.processedJournalName = processedJournalName;
            this.timezoneId = timezoneId;
            this.dateRange = dateRange;
            this.filterSource = filterSource;
        }

        public Params deriveWithJournalName(String newJournalName) {
            return new Params(alarmManager, newJournalName, timezoneId, dateRange, filterSource);
        }

        public Params deriveWithDateRange(DateRange newDateRange) {
            return new Params(alarmManager, processedJournalName, timezoneId, newDateRange, filterSource);
        }

        public Params deriveWithFilters(QualifiedValue newFilterQv) {
            return new Params(alarmManager, processedJournalName, timezoneId, dateRange, newFilterQv);
        }

        /**
         * Builds the journal filter from the converted filters and the date range. In realtime
         * mode the end is now and the start is now minus the interval, in the session time zone:
         * with 8 hours at 14:00, the window runs 06:00 to 14:00. A historical range without dates
         * gets a start and an end that are both now. The last-state condition and the flag are
         * applied after build().
         */
        private AlarmFilter buildAlarmFilter(EnumMap<Filter, Object> filters) {
            boolean ogSystemVal = Boolean.TRUE.equals(filters.get(Filter.SYSTEM));
            AlarmFilterBuilder builder = new AlarmFilterBuilder()
                .allowShelved()
                .includeSystem((Boolean) filters.get(Filter.SYSTEM))
                .filterSystem()//Always filter to only include SystemEvents.  Will bake into builder afterwards if needed
                .providerFilter((String[]) filters.get(Filter.PROVIDER))
                .sourceFilter((String[]) filters.get(Filter.SOURCE))
                .displayPathThenSourceFilter((String[]) filters.get(Filter.DISPLAY_PATH))
                .isPriority((AlarmPriority[]) filters.get(Filter.PRIORITIES))
                .isState((AlarmState[]) filters.get(Filter.STATES))
                .includeData();

            // TimeZone.getTimeZone returns GMT for an unrecognised id, so a bad session zone
            // shifts windows instead of failing.
            TimeZone timeZone = TimeZone.getTimeZone(timezoneId);

            Calendar start = Calendar.getInstance(timeZone);
            Calendar end = Calendar.getInstance(timeZone);
            if (this.dateRange.mode == DateRange.DateRangeMode.realtime) {
                DateRange.Realtime realtime = this.dateRange.realtime;
                assert realtime != null;
                realtime.unit.adjust(start, realtime.interval);
                builder.betweenDates(start.getTime(), end.getTime());
            } else {
                assert dateRange.mode == DateRange.DateRangeMode.historical;
                if (dateRange.historical != null) {
                    builder.betweenDates(dateRange.historical.startDate, dateRange.historical.endDate);
                } else {
                    builder.betweenDates(start.getTime(), end.getTime());
                }
            }

            AlarmFilter filter = builder.build();
            Object lastStates = filters.get(Filter.EVENTS);
            if (lastStates != null) {
                AlarmStateTransition[] transitions = (AlarmStateTransition[]) lastStates;
                if (transitions.length > 0)
                    filter.and(AlarmFilter.LAST_STATE, new EnumCondition<>(transitions));
            }

            // Only system filtering requested: set the filter flag 1024
            if (Boolean.TRUE.equals(ogSystemVal) && filters.get(Filter.STATES) == null && filters.get(Filter.EVENTS) == null)
                filter.getFlags().setFlag(1024, true);

            return filter;
        }

        /**
         * Converts the raw filter map through the journal-specific builder. Its overrides leave
         * SYSTEM, STATES and EVENTS unset when the events map is empty.
         */
        private EnumMap<Filter, Object> getFilters(@Nullable QualifiedValue value) {
            return new AlarmJournalQueryFiltersBuilder(value)
                .addConditions()
                .addSystem()
                .addPriorities()
                .addStates()
                .addEvents()
                .build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;
            return alarmManager.equals(params.alarmManager) &&
                Objects.equals(processedJournalName, params.processedJournalName) &&
                Objects.equals(timezoneId, params.timezoneId) &&
                Objects.equals(dateRange, params.dateRange) &&
                Objects.equals(filterSource, params.filterSource);
        }

        @Override
        public int hashCode() {
            return Objects.hash(alarmManager, processedJournalName, timezoneId, dateRange, filterSource);
        }
    }

    /**
     * Realtime queries go through the shared ValueCache keyed by Params, so an equal query reuses
     * a result up to max(250, rate) ms old; with a 100 ms rate, results up to 250 ms old are
     * reused. Historical queries always run fresh on the executor, and any throwable completes the
     * future exceptionally.
     */
    private CompletableFuture<ProcessedAlarmQueryResult> queryAlarmJournalFuture() {
        Params params = queryParamsRef.get();
        if (params.dateRange.mode == DateRange.DateRangeMode.realtime) {
            long maxAge = Math.max(250, queryPoll.getRateMillis());
            ValueCache cache = component.getSession().getPerspectiveContext().getValueCache();

            return cache.getValue(
                params,
                AlarmJournalTableModelDelegate::queryAlarmJournalBlocking, maxAge, TimeUnit.MILLISECONDS)
                .thenApplyAsync(this::processAlarmQueryResult, component.getSession().getPerspectiveContext().getExecutorService());
        } else {
            CompletableFuture<ProcessedAlarmQueryResult> future = new CompletableFuture<>();
            component.getSession().getPerspectiveContext().getExecutorService().submit(() -> {
                try {
                    future.complete(processAlarmQueryResult(queryAlarmJournalBlocking(params)));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });

            return future;
        }
    }

    /**
     * Runs on a worker thread, never on the session queue. A blank journal name returns null,
     * which processAlarmQueryResult treats as no profile.
     */
    private static AlarmQueryResult queryAlarmJournalBlocking(Params params) {
        BlockingWork.begin();
        if (StringUtils.isNotBlank(params.processedJournalName)) { //if no journal is selected we keep the table empty
            AlarmFilter filter = params.buildAlarmFilter(params.getFilters(params.filterSource));
            return params.alarmManager.queryJournal(params.processedJournalName, filter);
        }
        return null;
    }

    /**
     * Has three outcomes: rows built from a real result; an empty result with profileExists false
     * when there was no query but rows are shown; or null when nothing needs to change.
     */
    private ProcessedAlarmQueryResult processAlarmQueryResult(AlarmQueryResult alarmResults) {
        if (alarmResults != null) {
            DefaultTimeZoneSimpleDateFormat dateFormatter = new DefaultTimeZoneSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            Optional<ExtensionFunction> filterAlarm = component.findExtensionFunction("filterAlarm");
            JsonArray alarmsToDiff = new JsonArray();
            JsonArray alarmsToSend = new JsonArray();
            HashMap<UUID, AlarmEvent> alarmsMapHelper = new HashMap<>();
            List<Property<?>> associatedProperties = associatedColumnsRef.get().stream().map(BasicProperty::of).collect(Collectors.toList());

            long startTime = System.nanoTime(); //useful for debugging long-running filterAlarm extension functions

            alarmResults.forEach(result -> {
                if (result != null) {
                    // pass is the Boolean returned by invoking the component's filterAlarm
                    // extension function with the wrapped event, or true when no such function
                    // exists.
                    boolean pass = filterAlarm.map(fn -> fn.invoke(Boolean.class, true, new PyAlarmEventImpl(result))).orElse(true);
                    if (pass) {
                        JsonObject event = new JsonObject();
                        addCommonAlarmProperties(
                            event,
                            result,
                            Arrays.asList(
                                CommonAlarmProperties.EventId,
                                CommonAlarmProperties.Source,
                                CommonAlarmProperties.DisplayPath,
                                CommonAlarmProperties.Name,
                                CommonAlarmProperties.EventTime,
                                CommonAlarmProperties.EventState,
                                CommonAlarmProperties.EventValue,
                                CommonAlarmProperties.Priority,
                                CommonAlarmProperties.IsSystemEvent,
                                CommonAlarmProperties.AckUser,
                                CommonAlarmProperties.AckNotes,
                                CommonAlarmProperties.State,
                                CommonAlarmProperties.Label
                            ),
                            dateFormatter
                        );

                        // The comparison copy is taken before the random key and associated
                        // columns are added, so unchanged alarms compare equal across polls.
                        alarmsToDiff.add(event.deepCopy());

                        // Add data needed for AlarmDetails
                        UUID alarmKey = UUID.randomUUID();
                        event.addProperty("__alarmKey__", alarmKey.toString());
                        addAssociatedAlarmProperties(event, result, associatedProperties, dateFormatter);

                        alarmsToSend.add(event);
                        alarmsMapHelper.put(alarmKey, result);
                    }
                }
            });

            long execDur = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
            log.tracef("Alarm Journal Table %s took %dms to process %d alarm query results.", diagnosticId, execDur, alarmResults.size());
            // toMinutes truncates, so the warning needs at least 60000 ms; 59999 ms gives 0 and
            // logs only the trace line.
            long execDurMins = TimeUnit.MILLISECONDS.toMinutes(execDur);
            if (execDurMins >= 1L) // warn on long-running processing
                log.warnf(
                    "Alarm Journal Table at %s took %d minutes to process %d alarm query results.  " +
                        "Avoid any blocking work in the 'filterAlarm' extension function, and consider using condition filters to reduce the number of query results.",
                    diagnosticId, execDurMins, alarmResults.size()
                );

            return new ProcessedAlarmQueryResult(alarmsToSend, alarmsToDiff, alarmsMapHelper, true);
        } else if (dataToDiffRef.get().getAsJsonArray("alarms").size() > 0) {
            // If there is no profile or no alarms in the profile and data currently exist, we send an empty array
            return new ProcessedAlarmQueryResult();
        }

        return null;
    }

    /**
     * A failure is logged at most once a minute and returns before the try block, so a pending
     * manual refresh stays flagged until a later result. A null result changes nothing but still
     * runs the finally block.
     */
    private void receiveAlarmJournalResults(ProcessedAlarmQueryResult processedResult, Throwable problem) {
        if (problem != null) {
            LogUtil.logOncePerMinute(log, Level.ERROR, "Alarm Journal Table at " + diagnosticId + " failed to query alarms", problem);
            return;
        }

        try {
            if (processedResult != null) {
                if (processedResult.profileExists) {
                    JsonObject dataToDiff = new JsonObject();
                    dataToDiff.add("alarms", processedResult.alarmsToDiff);

                    // Equal rows skip the send and keep the existing key map, so alarm-details
                    // keys held by the client stay valid.
                    boolean shouldUpdate = !Objects.equals(dataToDiffRef.get(), dataToDiff);
                    if (shouldUpdate) {
                        JsonObject dataToSend = new JsonObject();
                        dataToSend.add("alarms", processedResult.alarmsToSend);

                        log.tracef("New data found for Alarm Journal Table at %s.  Sending new data to client.", diagnosticId);
                        // The payload is sent before the key map and stored copies are replaced.
                        sendData(dataToSend);
                        alarmsMapRef.set(processedResult.helperMap);
                        dataToDiffRef.set(dataToDiff);
                        dataToSendRef.set(dataToSend);
                    }
                } else {
                    // This branch is reached only when rows were shown and no journal result came
                    // back; it sends and stores an empty alarms array.
                    queue.submit(() -> {
                        JsonObject emptyDataToDiff = new JsonObject();
                        emptyDataToDiff.add("alarms", new JsonArray());

                        sendData(emptyDataToDiff);
                        dataToDiffRef.set(emptyDataToDiff);
                        dataToSendRef.set(emptyDataToDiff.deepCopy());
                    });
                }
            }
        } catch (Exception e) {
            log.error("Alarm Journal Table failed to query alarms", e);
        } finally {
            // Fires data-refreshed once after the first result that follows refreshData, whether
            // or not new data was sent.
            if (Boolean.TRUE.equals(manualRefreshRef.get())) {
                manualRefreshRef.set(Boolean.FALSE);
                fireEvent(ResponseEvent.DATA_REFRESHED, new JsonObject());
            }
        }
    }

    /**
     * A result to hand to receiveAlarmJournalResults. The no-argument form means "no profile":
     * empty arrays, an empty map and profileExists false, which leads to the empty payload.
     */
    private static class ProcessedAlarmQueryResult {
        final JsonArray alarmsToSend;
        final JsonArray alarmsToDiff;
        final HashMap<UUID, AlarmEvent> helperMap;
        final boolean profileExists;

        public ProcessedAlarmQueryResult(JsonArray alarmsToSend, JsonArray alarmsToDiff, HashMap<UUID, AlarmEvent> helperMap, boolean profileExists) {
            this.alarmsToSend = alarmsToSend;
            this.alarmsToDiff = alarmsToDiff;
            this.profileExists = profileExists;
            this.helperMap = helperMap;
        }

        public ProcessedAlarmQueryResult() {
            this.alarmsToSend = new JsonArray();
            this.alarmsToDiff = new JsonArray();
            this.helperMap = new HashMap<>();
            this.profileExists = false;
        }
    }

    @SuppressWarnings("unused")
    private static class AlarmDetailsEvent {
        UUID event;

        AlarmDetailsEvent(UUID event) {
            this.event = event;
        }
    }

    /**
     * Config properties are always included, with AckDuration renamed to unackDuration. Active
     * data is added whenever present, but clear and ack data are added only when the alarm is
     * currently cleared or acked, respectively.
     */
    private JsonObject getAlarmDetails(AlarmEvent alarm, DefaultTimeZoneSimpleDateFormat dateFormatter) {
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

    /**
     * Picks the notes by precedence: ack notes when acked, otherwise cleared notes, otherwise
     * active notes. An alarm that is both acked and cleared therefore shows its ack notes; missing
     * data or notes give "".
     */
    private String getAlarmNotes(AlarmEvent alarm) {
        EventData eData;
        CommonAlarmProperties<String> noteType;
        if (alarm.isAcked()) {
            eData = alarm.getAckData();
            noteType = CommonAlarmProperties.AckNotes;
        } else if (alarm.isCleared()) {
            eData = alarm.getClearedData();
            noteType = CommonAlarmProperties.Notes;
        } else {
            eData = alarm.getActiveData();
            noteType = CommonAlarmProperties.Notes;
        }
        if (eData != null && eData.get(noteType) != null)
            return eData.get(noteType);

        return "";
    }

    private JsonObject getEventData(EventData event, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        JsonObject jsonObject = new JsonObject();
        addEventProperties(jsonObject, event, dateFormatter);
        return jsonObject;
    }

    /**
     * Adds every property the event data carries, not a fixed list.
     */
    private void addEventProperties(JsonObject jsonObject, EventData event, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        for (Property<?> property : event.getProperties()) {
            jsonObject.add(property.getName(), gson.toJsonTree(getEventDataDisplayValue(event, property, dateFormatter)));
        }
    }

    /**
     * Unlike addCommonAlarmProperties, no names are renamed here.
     */
    private void addAssociatedAlarmProperties(JsonObject jsonObject, AlarmEvent event, List<Property<?>> properties, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        for (Property<?> property : properties) {
            jsonObject.add(property.getName(), gson.toJsonTree(getDisplayValue(event, property, dateFormatter)));
        }
    }

    private void addCommonAlarmProperties(JsonObject jsonObject, AlarmEvent event, List<Property<?>> properties, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        for (Property<?> property : properties) {
            String name = property.equals(CommonAlarmProperties.AckDuration) ? "unackDuration" : property.getName();
            jsonObject.add(name, gson.toJsonTree(getDisplayValue(event, property, dateFormatter)));

        }
    }

    /**
     * Missing values become "". For well-known properties a Path is reduced to its last component
     * and a Date is formatted first. A boxed value's class is never primitive, so every value ends
     * up converted by TypeUtilities.toString.
     */
    private Object getEventDataDisplayValue(EventData event, Property<?> property, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        Object value = event.getOrDefault(property) != null ? event.getOrDefault(property) : "";
        if (WellKnownAlarmPropertyDirectory.contains(property)) {

            if (value instanceof Path) {
                value = ((Path) value).getLastPathComponent();
            }

            if (value instanceof Date) {
                value = dateFormatter.format((Date) value);
            }

            if (value != null && !value.getClass().isPrimitive()) {
                value = TypeUtilities.toString(value);
            }
        } else if (value != null && !value.getClass().isPrimitive()) {
            value = TypeUtilities.toString(value);
        }

        return value;
    }

    /**
     * Missing values become "", then well-known columns get overrides. DisplayPath uses the
     * display path or the source, and Label uses the event's label. AckUser prefers the stored
     * user name, else the last component of a Path. Event and active times are formatted. As in
     * getEventDataDisplayValue, every non-null value ends up a string.
     */
    private Object getDisplayValue(AlarmEvent alarmEvent, Property<?> column, DefaultTimeZoneSimpleDateFormat dateFormatter) {
        Object value = alarmEvent.getOrDefault(column);
        if (value == null)
            value = "";

        if (WellKnownAlarmPropertyDirectory.contains(column)) {
            if (column.equals(CommonAlarmProperties.DisplayPath)) {
                value = alarmEvent.getDisplayPathOrSource();
            }

            if (column.equals(CommonAlarmProperties.Label))
                value = alarmEvent.getLabel();

            if (column.equals(CommonAlarmProperties.AckUser)) {
                String userName = alarmEvent.getOrDefault(CommonAlarmProperties.AckUserName);
                if (userName != null) {
                    value = userName;
                } else if (value instanceof Path) {
                    value = ((Path) value).getLastPathComponent();
                }
            }

            if (column.equals(CommonAlarmProperties.EventTime) || column.equals(CommonAlarmProperties.ActiveTime)) {
                if (value instanceof Date) {
                    value = dateFormatter.format((Date) value);
                }
            }

            if (value != null && !value.getClass().isPrimitive()) {
                value = TypeUtilities.toString(value);
            }
        } else {
            if (!value.getClass().isPrimitive()) {
                value = TypeUtilities.toString(value);
            }
        }

        return value;
    }


    /**
     * Parsed form of the dateRange prop. Realtime mode always has a realtime part, defaulting to 8
     * hours, while historical mode may have a null historical part when its dates are invalid.
     * Value equality makes it part of the Params cache key.
     */
    private static class DateRange {
        static final String START_DATE = "startDate";
        static final String END_DATE = "endDate";
        static final String INTERVAL = "interval";
        static final String UNIT = "unit";

        private enum DateRangeMode {
            realtime,
            historical
        }

        final DateRangeMode mode;
        final Realtime realtime;
        final Historical historical;

        DateRange(Map<String, QualifiedValue> qvMap) {
            // A missing, non-string or unknown mode falls back to realtime.
            mode = parseMode(qvMap.get("mode")).orElse(DateRangeMode.realtime);
            if (mode == DateRangeMode.realtime) {
                realtime = parseRealtime(qvMap.get(DateRangeMode.realtime.name()))
                    .orElseGet(() -> new Realtime(8, RealtimeUnit.hours));
                historical = null;
            } else {
                assert mode == DateRangeMode.historical;
                historical = parseHistorical(qvMap.get(DateRangeMode.historical.name()))
                    .orElse(null);
                realtime = null;
            }
        }

        /**
         * Enum lookup is case-sensitive: "Realtime" is not a match, so the constructor falls back
         * to realtime mode and its defaults.
         */
        private Optional<DateRangeMode> parseMode(@Nullable QualifiedValue qv) {
            return Optional.ofNullable(qv)
                .map(QualifiedValue::getValue)
                .filter(object -> object instanceof String)
                .map(object -> (String) object)
                .flatMap(string -> {
                    try {
                        return Optional.of(DateRangeMode.valueOf(string));
                    } catch (IllegalArgumentException ignored) {
                        return Optional.empty();
                    }
                });
        }

        @SuppressWarnings("rawtypes") //See usage comment below.
        private Optional<Realtime> parseRealtime(@Nullable QualifiedValue realtimeQv) {
            return Optional.ofNullable(realtimeQv)
                .map(QualifiedValue::getValue)
                .filter(obj -> obj instanceof Map)
                .map(obj -> (Map) obj) //unfortunately no clean way around this cast.
                .filter(map -> map.containsKey(INTERVAL) && map.containsKey(UNIT))
                .flatMap(map -> {
                    QualifiedValue intervalQv = (QualifiedValue) map.get(INTERVAL);
                    QualifiedValue unitQv = (QualifiedValue) map.get(UNIT);

                    if (intervalQv.getValue() instanceof Number && unitQv.getValue() instanceof String) {
                        int interval = Math.toIntExact(TypeUtilities.toNumber(intervalQv.getValue()).longValue());
                        Optional<RealtimeUnit> unit = RealtimeUnit.parse((String) unitQv.getValue());
                        if (unit.isPresent())
                            return Optional.of(new Realtime(interval, unit.get()));
                    }

                    return Optional.empty();
                });
        }

        @SuppressWarnings("rawtypes")
        private Optional<Historical> parseHistorical(@Nullable QualifiedValue historicalQv) {
            return Optional.ofNullable(historicalQv)
                .map(QualifiedValue::getValue)
                .filter(obj -> obj instanceof Map)
                .map(obj -> (Map) obj)
                .filter(map -> map.containsKey(START_DATE) && map.containsKey(END_DATE))
                .flatMap(map -> {
                    Optional<Date> startDate = parseDate((QualifiedValue) map.get(START_DATE));
                    Optional<Date> endDate = parseDate((QualifiedValue) map.get(END_DATE));
                    if (startDate.isPresent() && endDate.isPresent())
                        return Optional.of(new Historical(startDate.get(), endDate.get()));

                    return Optional.empty();
                });
        }

        /**
         * Accepts a Date or a Long holding epoch milliseconds; other numeric types, such as
         * Integer, are rejected.
         */
        private Optional<Date> parseDate(QualifiedValue value) {
            if (value != null && value.getValue() instanceof Date)
                return Optional.of((Date) value.getValue());
            if (value != null && value.getValue() instanceof Long)
                return Optional.of(new Date((Long) value.getValue()));
            return Optional.empty();
        }

        /**
         * Each unit names the Calendar field that adjust steps back by.
         */
        private enum RealtimeUnit {
            minutes(Calendar.MINUTE),
            hours(Calendar.HOUR_OF_DAY),
            days(Calendar.DAY_OF_MONTH),
            weeks(Calendar.WEEK_OF_MONTH),
            months(Calendar.MONTH),
            years(Calendar.YEAR);

            final int calendarField;

            RealtimeUnit(int calendarField) {
                this.calendarField = calendarField;
            }

            /**
             * The NullPointerException catch turns a null string into empty as well.
             */
            static Optional<RealtimeUnit> parse(String string) {
                try {
                    return Optional.of(RealtimeUnit.valueOf(string));
                } catch (IllegalArgumentException | NullPointerException ignored) {
                    return Optional.empty();
                }
            }

            /**
             * Subtracts from the calendar: interval 3 with days moves it back three days, and a
             * negative interval moves it forward.
             */
            void adjust(Calendar calendar, int interval) {
                calendar.add(calendarField, -interval);
            }
        }

        /**
         * Value-equal so that two DateRanges with the same interval and unit give equal Params.
         */
        private static class Realtime {
            final int interval;
            final RealtimeUnit unit;

            Realtime(int interval, RealtimeUnit unit) {
                this.interval = interval;
                this.unit = unit;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Realtime realtime = (Realtime) o;
                return interval == realtime.interval && unit == realtime.unit;
            }

            @Override
            public int hashCode() {
                return Objects.hash(interval, unit);
            }
        }

        /**
         * Value-equal on both dates so historical ranges compare by content in Params.
         */
        private static class Historical {
            final Date startDate;
            final Date endDate;

            Historical(Date startDate, Date endDate) {
                this.startDate = startDate;
                this.endDate = endDate;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Historical that = (Historical) o;
                return Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate);
            }

            @Override
            public int hashCode() {
                return Objects.hash(startDate, endDate);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DateRange dateRange = (DateRange) o;
            return mode == dateRange.mode && Objects.equals(realtime, dateRange.realtime) && Objects.equals(historical, dateRange.historical);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, realtime, historical);
        }
    }

    /**
     * Event names the client sends to handleEvent.
     */
    private static class RequestEvent {
        static final String DATA = "data";
        static final String ALARM_DETAILS = "alarm-details";
        static final String REFRESH_DATA = "refresh-data";
    }

    /**
     * Event names fired back to the client; "data" and "alarm-details" are used in both
     * directions.
     */
    private static class ResponseEvent {
        static final String DATA = "data";
        static final String ALARM_DETAILS = "alarm-details";
        static final String ALARM_DETAILS_FAILED = "alarm-details-failed";
        static final String REFRESHING_DATA = "refreshing-data";
        static final String DATA_REFRESHED = "data-refreshed";
    }

    /**
     * Prop paths subscribed to or read; the filter.* entries are nested paths under the filter
     * prop.
     */
    private static class PropPath {
        private static final String DATE_RANGE = "dateRange";
        private static final String NAME = "name";
        private static final String REFRESH_RATE = "refreshRate";
        private static final String FILTER_CONDITIONS = "filter.conditions";
        private static final String FILTER_EVENTS = "filter.events";
        private static final String FILTER_PRIORITIES = "filter.priorities";
        private static final String ASSOCIATED_COLUMNS = "columnsAssociated";
    }

    /**
     * Keys for the sections of the alarm-details properties object.
     */
    private static class AlarmDetailsCategory {
        final static String CONFIG = "config";
        final static String ACTIVE = "onActive";
        final static String CLEAR = "onClear";
        final static String ACK = "onAck";
    }

    /**
     * Reads the "events" map from the inherited filters and uses it to fill the EVENTS, STATES and
     * SYSTEM entries of propFilters. A missing or non-map value leaves the map empty, and each
     * override then adds nothing.
     */
    static class AlarmJournalQueryFiltersBuilder extends QueryFilterBuilder {
        HashMap<String, QualifiedValue> eventsMap = new HashMap<>();

        AlarmJournalQueryFiltersBuilder(QualifiedValue queryFilters) {
            super(queryFilters);
            QualifiedValue s = filters.get("events");

            if (s != null && PropertyTree.isQualifiedValueMap(s.getValue())) {
                // cast Object to HashMap with QualifiedValue type
                //noinspection unchecked
                eventsMap = (HashMap<String, QualifiedValue>) s.getValue();
            }
        }

        /**
         * Maps the active, acked and cleared flags to state transitions. For example, {active:
         * true, cleared: true} gives [Active, Clear], while no true flag leaves EVENTS unset, so
         * buildAlarmFilter adds no last-state condition.
         */
        @Override
        QueryFilterBuilder addEvents() {
            List<AlarmStateTransition> events = new ArrayList<>();
            if (eventsMap.isEmpty()) {
                return this;
            }

            addEventFilter("active", Arrays.asList(AlarmStateTransition.Active), eventsMap, events);
            addEventFilter("acked", Arrays.asList(AlarmStateTransition.Ack), eventsMap, events);
            addEventFilter("cleared", Arrays.asList(AlarmStateTransition.Clear), eventsMap, events);

            if (!events.isEmpty()) {
                propFilters.put(Filter.EVENTS, events.toArray(new AlarmStateTransition[events.size()]));
            }

            return this;
        }

        @Override
        QueryFilterBuilder addStates() {
            if (eventsMap.isEmpty()) {
                return this;
            }

            List<AlarmState> states = new ArrayList<>();
            addEventFilter("enabled", AlarmState.Enabled, eventsMap, states);
            addEventFilter("disabled", AlarmState.Disabled, eventsMap, states);

            if (!states.isEmpty()) {
                propFilters.put(Filter.STATES, states.toArray(new AlarmState[states.size()]));
            }

            return this;
        }

        @Override
        QueryFilterBuilder addSystem() {
            if (eventsMap.isEmpty()) {
                return this;
            }

            propFilters.put(Filter.SYSTEM, isBooleanFilterTrue("system", eventsMap));
            return this;
        }

        /**
         * Adds every listed transition when the key's flag is true; each call site passes a single
         * transition.
         */
        private void addEventFilter(String key, List<AlarmStateTransition> lastStates, HashMap<String, QualifiedValue> from, List<AlarmStateTransition> to) {
            if (isBooleanFilterTrue(key, from))
                to.addAll(lastStates);
        }

        /**
         * Overload for alarm states: adds one state when the key's flag is true.
         */
        private void addEventFilter(String key, AlarmState alarmEvent, HashMap<String, QualifiedValue> from, List<AlarmState> to) {
            if (isBooleanFilterTrue(key, from))
                to.add(alarmEvent);
        }
    }
}

/*
 * Drives a history chart component on the gateway. It watches the component's pens, config and
 * interaction properties, builds a ChartConfig snapshot from all three and passes it through a
 * debouncer to updateConfig. For each query it registers a deferred job with the session's
 * FetchableCache and fires an event carrying the returned URLs. The client then requests those
 * URLs, and the Fetchable classes stream tag history, annotations or tag browse results back as
 * JSON. In realtime mode a chain of autoRefresh calls repeats the query on a schedule. That chain
 * is tied to the exact ChartConfig object held in currentConfig. Client events can ask for
 * re-fetches, range fetches and browsing, and can add, edit or delete annotations.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.StreamingDatasetJsonWriter;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.internal.Streams;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.util.Debouncer;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * updateConfig and autoRefresh are synchronized on this instance, so the debouncer's executor and
 * the scheduler cannot interleave their changes to currentConfig and pollingFuture.
 */
public class PowerChartModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.chart.powerchart";

    /**
     * Property names under the component's props tree; onStartup subscribes to each one, and all
     * three are read together to build every ChartConfig.
     */
    private static final String PENS_PROP = "pens";
    private static final String CONFIG_PROP = "config";
    private static final String INTERACTION_PROP = "interaction";

    // Delay applied to property changes before the chart config is rebuilt.
    private static final int DEBOUNCE_TIME = 500;

    // Number of points requested when the config does not provide a point count.
    private static final int DEFAULT_POINT_COUNT = 300;

    /**
     * Refresh period in milliseconds used when a realtime config gives no numeric refreshRate.
     */
    private static final int DEFAULT_REFRESH_RATE = 1000;
    /**
     * Floor applied by getEffectiveRefreshRate, so a refreshRate of 100 still polls only every 250
     * ms.
     */
    private static final int MIN_REFRESH_RATE = 250;

    /**
     * A zoom level of exactly 1 means unzoomed. updateConfig treats anything above it as zoomed,
     * and selectFetchableQueryToSend sends the wide query only when both levels equal it.
     */
    private static final double DEFAULT_ZOOM_LEVEL = 1;
    private final PerspectiveContext context;
    /**
     * Receives ChartConfig snapshots from reload and hands them to updateConfig after the
     * DEBOUNCE_TIME delay, running on the context's executor.
     */
    private final Debouncer<ChartConfig> debouncer;

    /**
     * The pending autoRefresh, if any. updateConfig cancels it without interrupting whenever it
     * accepts a new config, and it stays null until the first polling config arrives.
     */
    private Future<?> pollingFuture = null;

    // By storing the current config, we can verify that our particular
    // invocation of autoRefresh() still represents the component's state.
    // This is particularly useful for picking up range changes and bailing
    // out of previously scheduled reschedules of autoRefresh().
    private ChartConfig currentConfig;

    /**
     * Assigned in onStartup and released in onShutdown.
     */
    private PropertyTree.Subscription pensSubscription;
    private PropertyTree.Subscription configSubscription;
    private PropertyTree.Subscription interactionSubscription;

    /**
     * Takes the scheduler and executor from the session's PerspectiveContext, so debounced updates
     * and polling run on the gateway's shared threads.
     */
    public PowerChartModelDelegate(Component component) {
        super(component);

        context = component.getSession().getPerspectiveContext();
        debouncer = Debouncer.debounce(this::updateConfig)
            .setScheduler(context.getScheduler())
            .setExecutor(context.getExecutorService())
            .setDelay(DEBOUNCE_TIME, TimeUnit.MILLISECONDS)
            .build();
    }

    /**
     * Accepts a debounced config only if it differs from currentConfig or represents a pan. It
     * then cancels any polling, sends the matching query and, for realtime configs, starts a new
     * autoRefresh chain. Example: previous chartZoomLevel 2 and a range that moves from
     * 10:00–11:00 to 10:30–11:30 gives isPanning true. The range query is re-sent even though
     * equals ignores range dates.
     */
    private synchronized void updateConfig(ChartConfig config) {
        // Configs that arrive after the component stops running are dropped without touching
        // state.
        if (isRunning()) {
            // Must store whether the range changed before we do the rest of the updates.
            // It is a simple indication that we are panning at the same zoom level.
            boolean rangeStartDateHasChanged = false;
            boolean rangeEndDateHasChanged = false;
            boolean isZoomed = false;
            if (currentConfig != null) {
                rangeStartDateHasChanged = !Objects.equals(currentConfig.rangeStartDate, config.rangeStartDate);
                rangeEndDateHasChanged = !Objects.equals(currentConfig.rangeEndDate, config.rangeEndDate);

                // Zoom state comes from the previous config, so the first config after a zoom-out
                // still counts as zoomed.
                isZoomed = currentConfig.chartZoomLevel > DEFAULT_ZOOM_LEVEL || currentConfig.rangeZoomLevel > DEFAULT_ZOOM_LEVEL;
            }
            // Both ends must move; dragging only one edge of the range is not a pan.
            boolean isPanning = isZoomed && rangeStartDateHasChanged && rangeEndDateHasChanged;
            // ChartConfig.equals skips the range dates, so a range-only change passes this test
            // only through isPanning. On the first call currentConfig is null and this is always
            // true.
            boolean configHasChanged = !Objects.equals(currentConfig, config);

            if (configHasChanged || isPanning) {
                // False on the first call because there is nothing to compare against.
                boolean pensChanged = currentConfig != null && !currentConfig.pens.equals(config.pens);
                currentConfig = config;

                // cancel(false) lets a running autoRefresh finish. Any autoRefresh waiting for
                // this lock then sees that currentConfig no longer matches its config and stops
                // its chain.
                if (pollingFuture != null)
                    pollingFuture.cancel(false);

                // When the pens changed while zoomed, also send a full (unzoomed) query.
                if (pensChanged && isZoomed) {
                    // The client receives both a fetchSeriesData event for the whole window and,
                    // from the next call, a fetchRangeSeriesData event for the zoomed range.
                    sendFetchableQuery(config);
                }
                selectFetchableQueryToSend(config);

                // Polling runs only for realtime mode with a positive refreshRate and at least one
                // valid pen. The first refresh is one effective period after this initial query.
                if (config.requiresPolling() && !config.pens.isEmpty()) {
                    pollingFuture = context.getScheduler().schedule(()-> autoRefresh(config),
                        config.getEffectiveRefreshRate(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Check to ensure the configuration we used to schedule this operation
     * still represents the configuration of the component. If so, refresh
     * the tag history query. If the configuration changed for any reason,
     * this whole call chain dies.
     *
     * @param config the configuration to use for this current refresh pass
     */
    private synchronized void autoRefresh(ChartConfig config) {
        // Identity comparison, not equals. An equal config later submitted by reload leaves
        // currentConfig untouched in updateConfig, so this chain keeps running. A config that
        // replaces it ends the chain here.
        if (isRunning() && currentConfig == config) {

            selectFetchableQueryToSend(config);

            // Each pass schedules the next one, so the chain stops as soon as this check fails
            // once.
            pollingFuture = context.getScheduler().schedule(()-> autoRefresh(config),
                config.getEffectiveRefreshRate(), TimeUnit.MILLISECONDS);
        }

    }

    // When there are no zoom levels changes to slice into the history data, we just get the wide query
    private void selectFetchableQueryToSend(ChartConfig config) {
        double chartZoomLevel = config.chartZoomLevel;
        double rangeZoomLevel = config.rangeZoomLevel;

        if ((chartZoomLevel == DEFAULT_ZOOM_LEVEL && rangeZoomLevel == DEFAULT_ZOOM_LEVEL)
            || config.rangeStartDate == null || config.rangeEndDate == null) {
            sendFetchableQuery(config);
        } else {
            sendRangeFetchableQuery(config.rangeStartDate, config.rangeEndDate, config);
        }
    }

    /**
     * Convenience method to compose and trigger a fetchable query for tag history.
     * <p>
     * The event will be triggered with remote URLs for the history and annotation data.
     */
    private void sendFetchableQuery(ChartConfig config) {
        // With no valid pens nothing is registered and no event fires, so the client keeps
        // whatever data it last received.
        if (!config.pens.isEmpty()) {
            Session session = component.getSession();
            FetchableCache fetchableCache = context.getFetchableCache();
            // The no-argument form computes the time window from the current clock, so each call
            // in a polling chain covers a fresh window.
            TagHistoryQueryParams params = config.generateQueryParams();
            // Only a URL is produced here; the history query itself runs in TagHistoryFetch.fetch
            // when the client requests that URL.
            String url = fetchableCache.addFetchable(session,
                new TagHistoryFetch(session, params));
            // The annotation query reuses the params' start, end and paths, so annotations cover
            // exactly the same window and tags as the series data.
            String annotations = fetchableCache.addFetchable(session,
                new AnnotationFetch(session, params.getStartDate(), params.getEndDate(), params.getPaths()));

            fireEvent("fetchSeriesData",
                JsonUtilities.asJsonObject("url", url, "annotations", annotations));
        }
    }

    /**
     * Convenience method to compose and trigger a fetchable query for the range tag history.
     * <p>
     * The event will be triggered with remote URLs for the history and annotation data.
     *
     * @param rangeStartDate date to provide as a lower bound to the range gauge's query
     * @param rangeEndDate   date to provide as an upper bound to the range gauge's query
     */
    private void sendRangeFetchableQuery(Date rangeStartDate, Date rangeEndDate) {
        // Used by client-requested range fetches; it applies the pens and resolution of whatever
        // config is current at that moment.
        sendRangeFetchableQuery(rangeStartDate, rangeEndDate, currentConfig);
    }

    private void sendRangeFetchableQuery(Date rangeStartDate, Date rangeEndDate, ChartConfig config) {
        // Ignore ranges where the start is not before the end
        if (rangeStartDate.getTime() < rangeEndDate.getTime()) {
            Session session = component.getSession();
            FetchableCache fetchableCache = context.getFetchableCache();
            // The explicit dates replace the config's own window, while pens, resolution and
            // aggregation stay the same as in the wide query.
            TagHistoryQueryParams params = config.generateQueryParams(rangeStartDate, rangeEndDate);
            String url = fetchableCache.addFetchable(session,
                new TagHistoryFetch(session, params));
            String annotations = fetchableCache.addFetchable(session,
                new AnnotationFetch(session, params.getStartDate(), params.getEndDate(), params.getPaths()));

            // A separate event name lets the client route range data apart from the main series
            // data.
            fireEvent("fetchRangeSeriesData",
                JsonUtilities.asJsonObject("url", url, "annotations", annotations));
        } else {
            log.warn("Bad range Date values sent to sendRangeFetchableQuery");
        }
    }

    /**
     * Deferred history query: keeps the session and params captured at registration time and
     * streams the result straight into the HTTP response when the client requests the URL.
     */
    private class TagHistoryFetch implements FetchableCache.Fetchable {

        final Session session;
        final TagHistoryQueryParams params;

        private TagHistoryFetch(Session session, TagHistoryQueryParams params) {
            this.session = session;
            this.params = params;
        }

        @Override
        public void fetch(HttpServletResponse response) throws IOException {
            // Headers are set before anything is written, since the JSON goes directly onto the
            // response output stream.
            response.setContentType("application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // The JsonWriter closes before the stream writer, which flushes the streamed JSON into
            // the response.
            try (OutputStreamWriter streamWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {
                try (JsonWriter jsonWriter = new JsonWriter(streamWriter)) {
                    // Errors during the query are logged at ERROR at most once per minute and at
                    // DEBUG otherwise. The callback then tries to send a 500, which can fail if
                    // part of the body is already committed; that failure is ignored.
                    StreamingDatasetJsonWriter datasetStreamer = new StreamingDatasetJsonWriter(jsonWriter, e -> {
                        LogUtil.logOncePerMinute(log, Level.ERROR, Level.DEBUG,
                            "Error fetching tag history. Further logging for this event will be DEBUG", e);
                        try {
                            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                        } catch (Exception ignored) {
                            // Can't do much if this doesn't signal the client, so just swallow
                        }
                    });
                    // The history manager pushes the dataset into the streamer, which writes it as
                    // JSON while rows arrive instead of building it in memory.
                    session.getTagHistoryManager().queryHistory(params, datasetStreamer);
                }
            }
        }
    }

    /**
     * Deferred annotation query. It writes a JSON array of objects with path, storageId,
     * rangeStart in epoch milliseconds, an optional rangeEnd, type and data.
     */
    private static class AnnotationFetch implements FetchableCache.Fetchable {

        final Session session;
        final Date startDate;
        final Date endDate;
        final List<? extends Path> paths;

        private AnnotationFetch(Session session, Date startDate, Date endDate, List<? extends Path> paths) {
            this.session = session;
            this.startDate = startDate;
            this.endDate = endDate;
            this.paths = paths;
        }

        @Override
        public void fetch(HttpServletResponse response) throws IOException {
            response.setContentType("application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try (OutputStreamWriter streamWriter = new OutputStreamWriter(response.getOutputStream(),
                StandardCharsets.UTF_8)) {
                try (JsonWriter jsonWriter = new JsonWriter(streamWriter)) {
                    // TypeFilter.ALL returns annotations of every type for the captured paths and
                    // window.
                    List<Annotation> annotations = session.getTagHistoryManager().queryAnnotations(paths, startDate,
                        endDate, TypeFilter.ALL);
                    // An empty annotation list still produces a valid empty JSON array.
                    jsonWriter.beginArray();
                    for (Annotation annotation : annotations) {
                        jsonWriter.beginObject();
                        jsonWriter.name("path");
                        jsonWriter.value(annotation.getPath().toString());
                        jsonWriter.name("storageId");
                        jsonWriter.value(annotation.getStorageId().toString());
                        jsonWriter.name("rangeStart");
                        jsonWriter.value(annotation.getRangeStart().getTime());
                        // Annotations with no end date omit the rangeEnd key instead of writing
                        // null.
                        if (annotation.getRangeEnd() != null) {
                            jsonWriter.name("rangeEnd");
                            jsonWriter.value(annotation.getRangeEnd().getTime());
                        }
                        jsonWriter.name("type");
                        jsonWriter.value(annotation.getType());
                        jsonWriter.name("data");
                        jsonWriter.value(annotation.getData());
                        jsonWriter.endObject();
                    }
                    jsonWriter.endArray();
                }
            }
        }
    }

    /**
     * Reads path, bustCache, limit and continuation from the client event and registers a deferred
     * browse job. A blank or absent path leaves the path null.
     */
    private void sendTagBrowse(JsonObject event) {
        QualifiedPath path = null;
        boolean bustCache = JsonUtilities.readBoolean(event, "bustCache", false);
        String pathString = JsonUtilities.readString(event, "path", null);
        if (StringUtils.isNotBlank(pathString)) {
            try {
                path = QualifiedPath.parse(pathString);
            } catch (IOException e) {
                log.warn("Bad path in browse request: " + pathString);
                return;
            }
        }

        // Non-recursive, so each browse returns one level of the tag tree.
        BrowseFilter filter = new BrowseFilter()
            .setRecursive(false);
        // An absent limit reads as -1; zero or negative values leave the result count unbounded.
        int limit = JsonUtilities.readInteger(event, "limit", -1);
        if (limit > 0) {
            filter.setMaxResults(limit);
        }

        // The continuation token comes from a previous browse response's continuation key and lets
        // the client page through large levels.
        String continuation = JsonUtilities.readString(event, "continuation", null);
        if (continuation != null) {
            filter.setContinuationPoint(continuation);
        }

        Session session = component.getSession();
        FetchableCache fetchableCache = context.getFetchableCache();
        String url = fetchableCache.addFetchable(session, new BrowseHistoricalFetch(session, path, filter, bustCache));

        fireEvent("fetchBrowseData",
            JsonUtilities.asJsonObject("url", url));
    }

    /**
     * Parses each annotation, marks it deleted and writes the whole batch in one storeAnnotations
     * call, so deletion goes through the store path with the deleted flag set. It then re-sends
     * the wide query so the client reloads the annotation list.
     */
    private void deleteAnnotations(JsonObject event) {

        List<Annotation> annotations = new ArrayList<>();
        // The event must carry an annotations array; each element is converted with
        // Annotation.fromJson.
        event.getAsJsonArray("annotations").forEach(element -> {
            Annotation annotation = Annotation.fromJson(element);
            annotation.delete();
            annotations.add(annotation);
        });
        TagHistoryManager manager = component.getSession().getTagHistoryManager();
        manager.storeAnnotations(annotations);
        sendFetchableQuery(currentConfig);
    }

    /**
     * Handles both addAnnotations and editAnnotations events. Annotations that already have a
     * storage id and are not deleted get a fresh last-updated stamp. Annotations without an id are
     * stored as given, which is how new ones are added.
     */
    private void storeAnnotations(JsonObject event) {
        List<Annotation> annotations = new ArrayList<>();
        event.getAsJsonArray("annotations").forEach(element -> {
            Annotation a = Annotation.fromJson(element);
            if (a.hasStorageId() && !a.isDeleted())
                a.setLastUpdated();
            annotations.add(a);
        });
        TagHistoryManager manager = component.getSession().getTagHistoryManager();
        manager.storeAnnotations(annotations);
        // Like deleteAnnotations, this refreshes with the wide query, not the zoomed range query.
        sendFetchableQuery(currentConfig);
    }

    /**
     * Deferred browse of historical tags. It replies with JSON containing results (display, path,
     * type, hasChildren), totalAvailable and, when more pages remain, continuation.
     */
    private static class BrowseHistoricalFetch implements FetchableCache.Fetchable {

        final Session session;
        final QualifiedPath path;
        final BrowseFilter filter;
        final boolean bustCache;

        private BrowseHistoricalFetch(Session session, QualifiedPath path, BrowseFilter filter, boolean bustCache) {
            this.session = session;
            this.path = path;
            this.filter = filter;
            this.bustCache = bustCache;
        }

        @Override
        public void fetch(HttpServletResponse response) throws IOException {

            // if we're instructed to bust the cache
            // do it before running the browse again.
            if (Boolean.TRUE.equals(bustCache)) {
                // The result of this cache-busting browse is discarded; the browse below runs
                // again with the same path and filter.
                session
                    .getTagHistoryManager()
                    .browseHistoricalTags(path, filter, true);
            }

            Results<Result> results = session.getTagHistoryManager().browseHistoricalTags(path, filter);
            // A result quality that is not good becomes a 500 response carrying the quality text,
            // with no JSON body.
            if (results.getResultQuality().isNotGood()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, results.getResultQuality().toString());
                return;
            }
            JsonArray resultArray = new JsonArray();
            // Null results are handled as an empty list, so the response still has an empty
            // results array.
            Optional
                .ofNullable(results.getResults())
                .orElse(Collections.emptyList())
                .stream()
                .map(result -> {
                    JsonObject r = new JsonObject();
                    Path display = result.getDisplayPath();
                    // Falls back to the last component of the real path when the result has no
                    // display path.
                    if (display != null) {
                        r.addProperty("display", display.getLastPathComponent());
                    } else {
                        r.addProperty("display", result.getPath().getLastPathComponent());
                    }
                    r.addProperty("path", result.getPath().toString());
                    r.addProperty("type", result.getType());
                    r.addProperty("hasChildren", result.hasChildren());
                    return r;
                })
                .forEach(resultArray::add);
            JsonObject json = new JsonObject();
            json.add("results", resultArray);
            json.addProperty("totalAvailable", results.getTotalAvailableSize());
            String continuation = results.getContinuationPoint();
            if (continuation != null)
                json.addProperty("continuation", continuation);

            // Unlike TagHistoryFetch, the whole response is built in memory before anything is
            // written.
            response.setContentType("application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            try (OutputStreamWriter streamWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8)) {

                try (JsonWriter jsonWriter = new JsonWriter(streamWriter)) {
                    Streams.write(json, jsonWriter);
                }
            }
        }
    }

    /**
     * Suppliers let each subscription pass the changed property from its event and read the other
     * two from the tree. All three are evaluated right away on the calling thread, and only the
     * finished snapshot goes to the debouncer.
     */
    private void reload(Supplier<QualifiedValue> displaySupplier, Supplier<QualifiedValue> pensSupplier, Supplier<QualifiedValue> interactionSupplier) {
        ChartConfig config = new ChartConfig(
            displaySupplier.get(),
            pensSupplier.get(),
            interactionSupplier.get()
        );

        debouncer.submit(config);
    }

    @Override
    public void onStartup() {

        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        // EnumSet.allOf(Origin.class) fires on changes from every origin. A property missing from
        // the tree is replaced by a value derived from QualifiedValue.NOT_FOUND, never null.
        pensSubscription = props.subscribe(PENS_PROP, EnumSet.allOf(Origin.class), e -> reload(
            () -> props.read(CONFIG_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            e::readValue,
            () -> props.read(INTERACTION_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive)
        ));

        configSubscription = props.subscribe(CONFIG_PROP, EnumSet.allOf(Origin.class), e -> reload(
            e::readValue,
            () -> props.read(PENS_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            () -> props.read(INTERACTION_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive)
        ));

        interactionSubscription = props.subscribe(INTERACTION_PROP, EnumSet.allOf(Origin.class), e -> reload(
            () -> props.read(CONFIG_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            () -> props.read(PENS_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            e::readValue
        ));

        // Initial load, so the chart gets data without waiting for a property to change.
        reload(
            () -> props.read(CONFIG_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            () -> props.read(PENS_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive),
            () -> props.read(INTERACTION_PROP).orElseGet(QualifiedValue.NOT_FOUND::derive)
        );
    }

    /**
     * Releases the three subscriptions set up in onStartup. updateConfig and autoRefresh both
     * check isRunning() before doing any work.
     */
    @Override
    public void onShutdown() {
        pensSubscription.unsubscribe();
        configSubscription.unsubscribe();
        interactionSubscription.unsubscribe();
    }

    /**
     * Every name is tested independently, but since the names are distinct at most one branch runs
     * per event.
     */
    @Override
    public void handleEvent(EventFiredMsg message) {
        String eventName = message.getEventName();
        // Ignored until the first debounced config has been accepted.
        if ("triggerSeriesDataFetch".equals(eventName) && null != currentConfig) {
            sendFetchableQuery(currentConfig);
        }
        if ("triggerSeriesDataRangeFetch".equals(eventName)) {
            JsonObject event = message.getEvent();
            // Timestamps are epoch milliseconds. A missing value reads as 0, and the request is
            // then ignored.
            long rangeStartTimestamp = JsonUtilities.readLong(event, "rangeStart", 0);
            long rangeEndTimestamp = JsonUtilities.readLong(event, "rangeEnd", 0);

            if (rangeStartTimestamp != 0 && rangeEndTimestamp != 0)
                sendRangeFetchableQuery(new Date(rangeStartTimestamp), new Date(rangeEndTimestamp));
        }
        if ("triggerBrowse".equals(eventName)) {
            sendTagBrowse(message.getEvent());
        }
        if ("addAnnotations".equals(eventName)) {
            storeAnnotations(message.getEvent());
        }
        if ("deleteAnnotations".equals(eventName)) {
            deleteAnnotations(message.getEvent());
        }
        if ("editAnnotations".equals(eventName)) {
            storeAnnotations(message.getEvent());
        }
    }

    /**
     * Snapshot of the chart settings built from the config, pens and interaction properties. Its
     * value equality is what updateConfig uses to decide whether anything changed.
     */
    private static class ChartConfig {

        /**
         * Missing or unrecognised mode strings fall back to historical.
         */
        enum Mode {
            realtime,
            historical
        }

        /**
         * Each unit maps to the Calendar field that generateQueryParams subtracts when computing a
         * realtime window.
         */
        enum MeasureOfTime {
            seconds(Calendar.SECOND),
            minutes(Calendar.MINUTE),
            hours(Calendar.HOUR),
            days(Calendar.DAY_OF_MONTH),
            weeks(Calendar.WEEK_OF_YEAR),
            months(Calendar.MONTH),
            years(Calendar.YEAR);

            final int calendarField;

            MeasureOfTime(int calendarField) {
                this.calendarField = calendarField;
            }
        }

        /**
         * The realtime fields (measureOfTime, unitOfTime, refreshRate) are set only in realtime
         * mode, and startDate and endDate only in historical mode. Unset ints stay 0 and unset
         * references stay null.
         */
        final Mode mode;
        MeasureOfTime measureOfTime;
        int unitOfTime;
        Date startDate;
        Date endDate;
        Date rangeStartDate;
        Date rangeEndDate;
        final int resolution;
        int refreshRate;
        double chartZoomLevel;
        double rangeZoomLevel;
        final List<PenConfig> pens;

        ChartConfig(QualifiedValue configQV, QualifiedValue pensQV, QualifiedValue interactionQV) {

            Map<String, QualifiedValue> config = asMap(configQV).orElse(Collections.emptyMap());
            Map<String, QualifiedValue> interaction = asMap(interactionQV).orElse(Collections.emptyMap());

            // Enum.valueOf is case sensitive, so "Realtime" does not match and gives historical.
            mode = asString(config.get("mode"))
                .flatMap(modeStr -> {
                    try {
                        return Optional.of(Mode.valueOf(modeStr));
                    } catch (IllegalArgumentException e) {
                        return Optional.empty();
                    }
                })
                .orElse(Mode.historical);

            if (mode == Mode.realtime) {
                measureOfTime = asString(config.get("measureOfTime"))
                    .flatMap(str -> {
                        try {
                            return Optional.of(MeasureOfTime.valueOf(str));
                        } catch (IllegalArgumentException e) {
                            return Optional.empty();
                        }
                    })
                    .orElse(MeasureOfTime.minutes);
                // Realtime defaults are a 5-minute window refreshed every DEFAULT_REFRESH_RATE ms.
                unitOfTime = asInt(config.get("unitOfTime")).orElse(5);
                refreshRate = asInt(config.get("refreshRate")).orElse(DEFAULT_REFRESH_RATE);
            } else {
                // Missing historical dates stay null, and generateQueryParams fills them in at
                // query time.
                startDate = asDate(config.get("startDate")).orElse(null);
                endDate = asDate(config.get("endDate")).orElse(null);
            }

            // The dates can be something other than Dates!

            rangeStartDate = asDate(config.get("rangeStartDate")).orElse(null);
            rangeEndDate = asDate(config.get("rangeEndDate")).orElse(null);

            // asInt truncates, so a pointCount of 300.7 gives 300; a non-numeric value gives
            // DEFAULT_POINT_COUNT.
            resolution = asInt(config.get("pointCount")).orElse(DEFAULT_POINT_COUNT);

            // Disabled pens, pens without a name and pens without a source are dropped here; the
            // order of the remaining pens is kept.
            pens = asList(pensQV).orElse(Collections.emptyList())
                .stream()
                .map(PenConfig::new)
                .filter(PenConfig::isValid)
                .collect(Collectors.toList());

            // Read from the interaction property; missing or non-numeric values count as unzoomed.
            chartZoomLevel = asDouble(interaction.get("chartZoomLevel")).orElse(DEFAULT_ZOOM_LEVEL);
            rangeZoomLevel = asDouble(interaction.get("rangeZoomLevel")).orElse(DEFAULT_ZOOM_LEVEL);
        }

        /**
         * One pen entry. Name and enabled sit at the top level, while source and aggregateMode sit
         * under its nested data map.
         */
        private static class PenConfig {
            final String name;
            final boolean enabled;
            final QualifiedPath source;
            final AggregationMode aggregationMode;

            PenConfig(QualifiedValue qv) {
                Map<String, QualifiedValue> pen = asMap(qv).orElse(Collections.emptyMap());

                name = asString(pen.get("name")).orElse(null);
                // A pen with no enabled flag counts as enabled.
                enabled = asBoolean(pen.get("enabled")).orElse(true);

                Map<String, QualifiedValue> data = asMap(pen.get("data")).orElse(Collections.emptyMap());

                String sourceStr = asString(data.get("source")).orElse(null);

                if (StringUtils.isNotBlank(sourceStr)) {
                    // The source string is parsed as a historical tag path.
                    source = QualifiedPathUtils.toPathFromHistoricalString(sourceStr);
                } else {
                    source = null;
                }

                // "default" in any case, as well as any unrecognised name, maps to MinMax; other
                // names match AggregationMode case-insensitively.
                aggregationMode = asString(data.get("aggregateMode"))
                    .flatMap(str -> {
                        if ("default".equalsIgnoreCase(str)) {
                            return Optional.of(AggregationMode.MinMax);
                        } else {
                            try {
                                return Optional.of(AggregationMode.valueOfCaseInsensitive(str));
                            } catch (IllegalArgumentException ignored) {
                                return Optional.empty();
                            }
                        }
                    })
                    .orElse(AggregationMode.MinMax);
            }

            boolean isValid() {
                return enabled && StringUtils.isNotBlank(name) && source != null;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;
                PenConfig penConfig = (PenConfig) o;
                // Value equality lets updateConfig detect pen changes by comparing lists.
                return enabled == penConfig.enabled && Objects.equals(name, penConfig.name) && Objects.equals(source, penConfig.source) && aggregationMode == penConfig.aggregationMode;
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, enabled, source, aggregationMode);
            }
        }

        boolean requiresPolling() {
            // A refreshRate of 0 or below turns polling off even in realtime mode; historical
            // configs never poll.
            return (mode == Mode.realtime) && (refreshRate > 0);
        }

        int getEffectiveRefreshRate() {
            // Example: refreshRate 100 gives 250 and 2000 gives 2000.
            return Math.max(MIN_REFRESH_RATE, refreshRate);
        }

        /**
         * Builds a wide query with one column per distinct pen name. Example: two pens named Temp
         * with different sources give only the first source. Aliases are the source path strings,
         * and the aggregation list stays parallel to the tag list. MinMax is passed alongside as
         * the general aggregation mode.
         */
        TagHistoryQueryParams generateQueryParams(Date startDate, Date endDate) {

            Set<String> penKeys = new HashSet<>();
            List<QualifiedPath> tags = new ArrayList<>();
            List<String> aliases = new ArrayList<>();
            List<Aggregate> aggregationModes = new ArrayList<>();

            pens.forEach(pen -> {
                if(!penKeys.contains(pen.name)) {
                    penKeys.add(pen.name);
                    tags.add(pen.source);
                    aliases.add(pen.source.toString());
                    aggregationModes.add(pen.aggregationMode);
                }});

            return new BasicTagHistoryQueryParams(
                tags,
                startDate,
                endDate,
                resolution,
                AggregationMode.MinMax,
                ReturnFormat.Wide,
                aliases,
                aggregationModes
            );
        }

        /**
         * Realtime example: 5 minutes gives now minus 5 minutes to now, recomputed on every call
         * so polling slides forward. In historical mode a missing start becomes five minutes ago
         * and a missing end becomes now.
         */
        TagHistoryQueryParams generateQueryParams() {
            Date startDate;
            Date endDate;

            if (mode == Mode.realtime) {
                Calendar cal = Calendar.getInstance();
                cal.add(measureOfTime.calendarField, -1 * unitOfTime);
                startDate = cal.getTime();
                endDate = new Date();
            } else {
                startDate = Optional
                    .ofNullable(this.startDate)
                    .orElseGet(() -> {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, -5);
                        return cal.getTime();
                    });

                endDate = Optional
                    .ofNullable(this.endDate)
                    .orElse(new Date()); // Set unknown end date to the present time
            }
            return generateQueryParams(startDate, endDate);
        }

        List<QualifiedPath> generateTagPathList() {
            return pens.stream().map(pen -> pen.source).collect(Collectors.toList());
        }

        /**
         * Compares every field except rangeStartDate and rangeEndDate; zoom levels use exact
         * double comparison.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ChartConfig that = (ChartConfig) o;
            return unitOfTime == that.unitOfTime &&
                resolution == that.resolution &&
                refreshRate == that.refreshRate &&
                mode == that.mode &&
                measureOfTime == that.measureOfTime &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(endDate, that.endDate) &&
                chartZoomLevel == that.chartZoomLevel &&
                rangeZoomLevel == that.rangeZoomLevel &&
                pens.equals(that.pens);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                mode, measureOfTime, unitOfTime, startDate, endDate, rangeStartDate, rangeEndDate,
                resolution, refreshRate, pens);
        }

        /**
         * All converters return empty for null, not-good quality or the wrong value type, so
         * callers can supply defaults with orElse.
         */
        private static Optional<String> asString(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof String) {
                return Optional.of((String) qv.getValue());
            }
            return Optional.empty();
        }

        /**
         * Accepts any Number and truncates via intValue, so 2.9 gives 2.
         */
        private static Optional<Integer> asInt(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof Number) {
                return Optional.of(((Number) qv.getValue()).intValue());
            }
            return Optional.empty();
        }

        private static Optional<Double> asDouble(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof Number) {
                return Optional.of(((Number) qv.getValue()).doubleValue());
            }
            return Optional.empty();
        }

        private static Optional<Boolean> asBoolean(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof Boolean) {
                return Optional.of((Boolean) qv.getValue());
            }
            return Optional.empty();
        }

        /**
         * Any value TypeUtilities.toDate can convert is accepted; a ClassCastException from it
         * gives empty instead of failing the whole config.
         */
        private static Optional<Date> asDate(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood()) {
                Object value = qv.getValue();
                if (value != null) {
                    try {
                        return Optional.of(TypeUtilities.toDate(value));
                    } catch (ClassCastException e) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * The map's values are cast to QualifiedValue without checking individual entries.
         */
        private static Optional<Map<String, QualifiedValue>> asMap(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof Map) {
                return Optional.of((Map<String, QualifiedValue>) qv.getValue());
            }
            return Optional.empty();
        }

        /**
         * Only a QualifiedValue[] array is accepted; any other value gives empty, which leaves the
         * config with no pens.
         */
        private static Optional<List<QualifiedValue>> asList(@Nullable QualifiedValue qv) {
            if (qv == null || qv.getQuality().isNotGood()) {
                return Optional.empty();
            }

            Object value = qv.getValue();

            if (value != null && value.getClass().isArray() && value.getClass().getComponentType() == QualifiedValue.class) {
                return Optional.of(Arrays.asList((QualifiedValue[]) value));
            }

            return Optional.empty();
        }
    }
}

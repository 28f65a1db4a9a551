/*
 * Backs a tag browse tree component by producing tag browse results that the client downloads
 * through a URL. Changes to the root property are reduced to a RootConfig, and a browse with
 * forceReload set starts only when its path differs from the last one. Client triggerBrowse events
 * start a browse for a given path, limit and continuation, without forceReload. Each browse
 * registers a TagBrowseFetch in the fetchable cache and fires fetchBrowseData with its URL. The
 * fetch later browses the session's tag manager, then filters and sorts the nodes and writes them
 * as JSON. onStartup must run before onShutdown, which releases the subscription that onStartup
 * creates.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.internal.Streams;
import com.garvozo.ignition.common.gson.stream.JsonWriter;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ExtensionFunction;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.messages.EventFiredMsg;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

public class TagBrowseTreeModelDelegate extends ComponentModelDelegate {

     public static final String ID = "ia.display.tag-browse-tree";

    private static final String ROOT_PROP = "root";

    /**
     * Taken from the component's session at construction; only its fetchable cache is used, to
     * register browse fetches.
     */
    private final PerspectiveContext context;

    /**
     * Holds the root property subscription between onStartup and onShutdown; it is null until
     * onStartup runs.
     */
    private PropertyTree.Subscription rootSubscription;

    /**
     * Last root config that started a browse; it is null until the first root change, which
     * therefore always browses because no RootConfig equals null.
     */
    private RootConfig rootConfig;


    public TagBrowseTreeModelDelegate(Component component) {
        super(component);

        this.context = component.getSession().getPerspectiveContext();
    }

    public void onStartup() {
        PropertyTree props = component.getPropertyTreeOf(PropertyType.props);
        assert props != null;

        // Every origin is subscribed, so a root change from any source reloads; the event's
        // readValue is passed as a supplier and read once in reload.
        rootSubscription = props.subscribe(ROOT_PROP, EnumSet.allOf(Origin.class), e -> reload(e::readValue));
    }

    public void onShutdown() {
        rootSubscription.unsubscribe();
    }

    @Override
    public void handleEvent(EventFiredMsg message) {
        String eventName = message.getEventName();

        // Other event names are ignored.
        if ("triggerBrowse".equals(eventName)) {
            parseEvent(message.getEvent());
        }
    }

    private void reload(Supplier<QualifiedValue> rootSupplier) {
        RootConfig config = new RootConfig(rootSupplier.get());
        updateDisplayData(config);
    }

    private void updateDisplayData(RootConfig config) {

        // Comparison is by path only, so sending the same root path again causes no new browse;
        // e.g. root {path: "A"} set twice browses once.
        if (!config.equals(rootConfig)) {

            rootConfig = config;

            // Root browses use no result limit or continuation, and forceReload true marks the
            // response as coming from a root change rather than a triggerBrowse event.
            sendTagBrowse(config.path, BrowseFilter.NONE, true);
        }
    }

    /**
     * Parses a JSON object and sends operations to an associated component for browsing tags.
     * @param event JSON object containing information selected request/optional parameters for browsing.
     */
    private void parseEvent(JsonObject event) {
        // required parameters
        String path = JsonUtilities.readString(event, "path", null);

        // optional parameters
        BrowseFilter filter = new BrowseFilter().setRecursive(false);

        // A missing limit reads as -1, and zero or negative values set no maximum; e.g. limit 50
        // caps the page at 50 results, while limit 0 browses without a cap.
        int limit = JsonUtilities.readInteger(event, "limit", -1);
        if (limit > 0) {
            filter.setMaxResults(limit);
        }

        // A continuation token, when given, resumes a paged browse from the point returned in an
        // earlier response's continuation field.
        String continuation = JsonUtilities.readString(event, "continuation", null);
        if (continuation != null) {
            filter.setContinuationPoint(continuation);
        }

        // do browsing operations
        sendTagBrowse(path, filter, false);
    }

    /**
     * @param path the string path of the folder -unexpanded- to browse
     * @param filter filter for tag query
     * @param forceReload flag passed through to the browse response
     */
    private void sendTagBrowse(String path, BrowseFilter filter, boolean forceReload) {
        Session session = component.getSession();

        // The fetch is only registered here; the browse itself runs when the client requests the
        // returned URL, using the filter and path captured now.
        String url = context.getFetchableCache().addFetchable(session, new TagBrowseFetch(filter, session, path, log, component, forceReload));
        fireEvent("fetchBrowseData", JsonUtilities.asJsonObject("url", url));
    }

    private static class TagBrowseFetch implements FetchableCache.Fetchable {
        private final BrowseFilter filter;
        private final Session session;
        private final String path;
        private final LoggerEx log;
        /**
         * Looked up when the fetch is created, so the filterBrowseNode function present at request
         * time is the one used.
         */
        private final Optional<ExtensionFunction> filterBrowseNode;
        private final boolean forceReload;

        private TagBrowseFetch(
            BrowseFilter filter,
            Session session,
            String path,
            LoggerEx log,
            Component component,
            boolean forceReload
        ) {
            this.filter = filter;
            this.session = session;
            this.path = path;
            this.log = log;
            this.forceReload = forceReload;
            this.filterBrowseNode = component.findExtensionFunction("filterBrowseNode");
        }

        @Override
        public void fetch(HttpServletResponse response) throws IOException {
            TagPath parsedPath;
            Results<NodeDescription> results;

            // Parse and browse failures both answer with HTTP 500 and the exception text; get
            // blocks the request thread until the tag manager finishes the browse.
            try {
                parsedPath = TagPathParser.parse(path);
                results = session
                    .getTagManager()
                    .browseAsync(parsedPath, filter)
                    .get();
            }
            catch (IOException ioe) {
                log.warnf("Could not parse a TagPath from %s", path, ioe);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ioe.toString());
                return;
            }
            catch (Exception ex) {
                log.warnf("Could not load tags from %s", path, ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
                return;
            }

            // A null result returns without writing a body or setting a status here.
            if (results == null || parsedPath == null) {
                return;
            }

            // Each description becomes a NodeBrowseInfo relative to the parsed path. Type
            // definition paths are dropped, then nodes rejected by the filterBrowseNode function
            // (invoked with true as the default) are dropped, and the rest are sorted by
            // NBI_COMPARATOR before conversion.
            JsonArray resultArray = new JsonArray();

            // Sort nodes first, then folders, then everything else, each by name
            Optional.ofNullable(results.getResults()).orElse(Collections.emptyList())
                 .stream()
                 .map((node) -> NodeBrowseInfo.create(parsedPath, node))
                 .filter((nbi) -> !TagConstants.isTypePath(nbi.getFullPath()))
                 .filter((nbi) -> filterBrowseNode.map((fn) -> fn.invoke(Boolean.class, true, nbi)).orElse(true))
                 .sorted(NBI_COMPARATOR)
                 .map((nbi) -> {
                    TagObjectType type = nbi.getObjectType();
                    // A node counts as expandable if it reports children or is any type other than
                    // Property or Unknown, so an empty Folder still shows as expandable while a
                    // childless Property does not.
                    boolean hasChildren = nbi.hasChildren() || (type != TagObjectType.Property && type != TagObjectType.Unknown);

                     JsonObject r = new JsonObject();
                     r.addProperty("name", nbi.getName());
                     r.addProperty("path", nbi.getFullPath().toStringFull());
                     r.addProperty("hasChildren", hasChildren);
                     r.addProperty("type", type.name());
                     r.addProperty("subType", nbi.getSubTypeId());
                     return r;
                 })
                 .forEach(resultArray::add);

            JsonObject json = new JsonObject();
            json.add("results", resultArray);
            // totalAvailable comes from the browse results, so it can exceed the array length when
            // nodes were filtered out above or a limit was set.
            json.addProperty("totalAvailable", results.getTotalAvailableSize());
            json.addProperty("forceReload", forceReload);

            // The continuation key is omitted when the browse returns no continuation point.
            String continuation = results.getContinuationPoint();
            if (continuation != null) {
                json.addProperty("continuation", continuation);
            }

            response.setContentType("application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());


            // Closing the writers at the end of this block also closes the response output stream.
            try (
                OutputStreamWriter streamWriter = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
                JsonWriter jsonWriter = new JsonWriter(streamWriter)
            ) {
                Streams.write(json, jsonWriter);
            }
        }
    }

    /**
     * Value snapshot of the root property, used to decide whether a new browse is needed; only the
     * path is kept.
     */
    private static class RootConfig {
        public final String path;

        public RootConfig(QualifiedValue rootQV) {
            // A bad-quality or non-map root becomes an empty map, giving a null path; a missing,
            // bad-quality or non-string path entry likewise yields null.
            Map<String, QualifiedValue> rootConfig = asMap(rootQV).orElse(Collections.emptyMap());
            this.path = asString(rootConfig.get("path")).orElse(null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RootConfig that = (RootConfig) o;

            return Objects.equals(path, that.path);
        }

        private static Optional<Map<String, QualifiedValue>> asMap(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof Map) {
                return Optional.of((Map<String, QualifiedValue>) qv.getValue());
            }
            return Optional.empty();
        }

        private static Optional<String> asString(@Nullable QualifiedValue qv) {
            if (qv != null && qv.getQuality().isGood() && qv.getValue() instanceof String) {
                return Optional.of((String) qv.getValue());
            }
            return Optional.empty();
        }
    }

    /**
     * Orders Node before Folder before all other types, then by name with alphanumeric comparison;
     * e.g. Node "b" and Folders "Item10" and "Item2" sort as b, Item2, Item10.
     */
    private static final Comparator<NodeBrowseInfo> NBI_COMPARATOR =
        Comparator.comparing((NodeBrowseInfo nbi) -> {
            TagObjectType objectType = nbi.getObjectType();
            if (objectType == TagObjectType.Node)
                return 0;
            else if (objectType == TagObjectType.Folder)
                return 1;
            else
                return 2;
        }).thenComparing(NodeBrowseInfo::getName, new AlphanumComparator(false));
}

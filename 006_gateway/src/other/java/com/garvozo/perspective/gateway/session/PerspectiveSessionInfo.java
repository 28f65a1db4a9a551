/*
 * Builds a reporting snapshot of one session through static factories that call private
 * constructors for a project session, a designer session with its HTTP session, or a secured
 * project session. Each constructor copies values once, so later changes to the session are not
 * reflected. Each also gathers the session's metrics under names with the session prefix removed.
 * SimplifiedGsonEncoder writes a snapshot as JSON, reducing the page report to its page ids and
 * adding metrics only when asked. getJsonSchema and getJsonSchemaWithMetrics describe that output.
 */
package com.garvozo.perspective.gateway.session;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.perspective.gateway.api.WebAuthStatus;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PerspectiveSessionInfo {

    /**
     * These defaults remain only where a constructor leaves a field unset; for example, username
     * stays "Unauthenticated" when a project session's auth status has no user.
     */
    private String userAgent = "Unidentified";
    private String parentSessionId = "Unidentified";
    private String id = "Unidentified";
    private String username = "Unauthenticated";
    /**
     * Final and set by every constructor; the designer path always sets it to true.
     */
    private final boolean authorized;
    private String project = "";
    private Long uptime = 0L;
    private String clientAddress = "Unknown";
    private Long lastComm = 0L;
    private String sessionScope = "";
    private int activePages = 0;
    private Long recentBytesSent = 0L;
    /**
     * Kept as the string form of the collection's total, while recentBytesSent stays a number.
     */
    private final String totalBytesSent;
    /**
     * Page report entries; the secured constructor sets an empty array, so its activePages is 0
     * and pageIds is empty.
     */
    private final JsonArray pages;

    /**
     * Keyed by metric name with the session prefix and its separator removed.
     */
    private final Map<String, Metric> metrics;

    private PerspectiveSessionInfo(PerspectiveProjectSession projectSession) {
        PerspectiveSessionCollection sessionCollection = projectSession.getSessionCollection();
        WebAuthStatus authStatus = projectSession.getWebAuthStatus();
        Optional<WebAuthUser> authUser = authStatus.getUser();

        this.userAgent = sessionCollection.getDevice().userAgent;
        this.parentSessionId = sessionCollection.uuid;
        this.clientAddress = sessionCollection.getRemoteAddr();
        this.id = projectSession.getSessionId().toString();
        // username changes only when the auth status carries a user.
        authUser.ifPresent(au -> username = au.getUserName());
        this.authorized = authStatus.isAuthorized();
        this.project = projectSession.getProjectName();
        this.uptime = projectSession.getUptime(TimeUnit.MILLISECONDS);
        this.lastComm = projectSession.getLastComm(TimeUnit.MILLISECONDS);
        this.pages = projectSession.getPageReport();
        // Derived from the report, so a report with 3 entries gives activePages 3.
        this.activePages = pages.size();
        this.totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        this.recentBytesSent = sessionCollection.getRecentBytesSent();
        // StringUtils.lowerCase returns null for a null device type instead of throwing.
        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);

        metrics = getAllMetrics(projectSession.getSessionStats());
    }

    /**
     * Here id is the HTTP session's public id, not the Perspective session id, and username comes
     * from the "userName" attribute, which may be null.
     */
    private PerspectiveSessionInfo(PerspectiveDesignSession designSession, ClientReqSession httpSession) {
        PerspectiveSessionCollection sessionCollection = designSession.getSessionCollection();

        this.userAgent = sessionCollection.getDevice().userAgent;

        this.id = httpSession.getPublicId();

        this.parentSessionId = sessionCollection.uuid;

        String host = (String) httpSession.getAttribute("remoteHost");
        String addr = (String) httpSession.getAttribute("remoteAddr");
        // For example, host "alpha" and addr "beta" give "alpha (beta)"; equal values give just
        // the host; a null host gives the literal text "null".
        this.clientAddress = host == null ? "null" : host.equals(addr) ? host : host + " (" + addr + ")";

        this.uptime = designSession.getUptime(TimeUnit.MILLISECONDS);
        this.lastComm = designSession.getLastComm(TimeUnit.MILLISECONDS);
        this.username = (String) httpSession.getAttribute("userName");
        this.authorized = true;
        this.project = designSession.getProjectName();
        this.pages = designSession.getPageReport();
        this.activePages = pages.size();
        this.totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        this.recentBytesSent = sessionCollection.getRecentBytesSent();
        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);

        metrics = getAllMetrics(designSession.getSessionStats());
    }

    /**
     * No page report is read on this path, and pages is left empty.
     */
    private PerspectiveSessionInfo(SecuredPerspectiveProjectSession securedProjectSession) {
        PerspectiveSessionCollection sessionCollection = securedProjectSession.getSessionCollection();
        WebAuthStatus authStatus = securedProjectSession.getWebAuthStatus();
        Optional<WebAuthUser> authUser = authStatus.getUser();

        this.userAgent = sessionCollection.getDevice().userAgent;
        this.parentSessionId = sessionCollection.uuid;
        this.clientAddress = sessionCollection.getRemoteAddr();
        this.id = securedProjectSession.getSessionId().toString();
        authUser.ifPresent(au -> username = au.getUserName());
        this.authorized = authStatus.isAuthorized();
        this.project = securedProjectSession.getProjectName();
        this.uptime = securedProjectSession.getUptime(TimeUnit.MILLISECONDS);
        this.lastComm = securedProjectSession.getLastComm(TimeUnit.MILLISECONDS);
        this.totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        this.recentBytesSent = sessionCollection.getRecentBytesSent();
        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);
        this.pages = new JsonArray();

        metrics = getAllMetrics(securedProjectSession.getSessionStats());
    }

    /**
     * The stats keys all start with the prefix because SessionStats filters on it; dropping
     * prefix.length()+1 characters also drops the joining dot, so "<prefix>.scripts" becomes
     * "scripts".
     */
    private Map<String, Metric> getAllMetrics(SessionStats stats) {
        final String prefix = stats.getPrefix();
        return stats.getAllMetrics().entrySet().stream()
            .map(e -> Pair.of(e.getKey().substring(prefix.length() + 1), e.getValue()))
            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Returns the map built at construction, not a copy.
     */
    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    /**
     * Empty when the designer session has no HTTP session or it is not a ClientReqSession, so only
     * designers with such a session get a snapshot.
     */
    static Optional<PerspectiveSessionInfo> fromDesignerSession(PerspectiveDesignSession session) {
        return session.getSessionCollection()
            .getHttpSession()
            .filter(ClientReqSession.class::isInstance)
            .map(ClientReqSession.class::cast)
            .map(httpSession -> new PerspectiveSessionInfo(session, httpSession));
    }

    static PerspectiveSessionInfo fromProjectSession(PerspectiveProjectSession projectSession) {
        return new PerspectiveSessionInfo(projectSession);
    }

    static PerspectiveSessionInfo fromSecuredProjectSession(SecuredPerspectiveProjectSession securedProjectSession) {
        return new PerspectiveSessionInfo(securedProjectSession);
    }

    /**
     * Writes a flat object; parentSessionId is not written, and the page report is cut down to
     * each entry's "pageId".
     */
    public static class SimplifiedGsonEncoder implements JsonSerializer<PerspectiveSessionInfo> {

        /**
         * False by default, via the no-argument constructor.
         */
        final boolean includeMetrics;

        public SimplifiedGsonEncoder() {
            this(false);
        }

        public SimplifiedGsonEncoder(boolean includeMetrics) {
            this.includeMetrics = includeMetrics;
        }

        @Override
        public JsonElement serialize(PerspectiveSessionInfo info, Type type, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            obj.addProperty("userAgent", info.userAgent);
            obj.addProperty("id", info.id);
            obj.addProperty("username", info.username);
            obj.addProperty("authorized", info.authorized);
            obj.addProperty("project", info.project);
            obj.addProperty("uptime", info.uptime);
            obj.addProperty("clientAddress", info.clientAddress);
            obj.addProperty("lastComm", info.lastComm);
            obj.addProperty("sessionScope", info.sessionScope);
            obj.addProperty("activePages", info.activePages);
            obj.addProperty("recentBytesSent", info.recentBytesSent);
            obj.addProperty("totalBytesSent", info.totalBytesSent);
            JsonArray pageIds = new JsonArray();
            // Each page entry is read as a JSON object and only its "pageId" element is copied.
            info.pages.forEach(e -> pageIds.add(e.getAsJsonObject().get("pageId")));
            obj.add("pageIds", pageIds);

            if (includeMetrics) {
                // Serialization is handed to the calling context, so however that serializer
                // handles Metric values decides their JSON form.
                obj.add("metrics", context.serialize(info.metrics));
            }

            return obj;
        }
    }

    public static JsonObject getJsonSchema() {
        return buildBaseSchema().build();
    }

    public static JsonObject getJsonSchemaWithMetrics() {
        // Adds "metrics" as an object whose values each match one of four referenced metric
        // schemas, resolved against components/schemas of the surrounding document.
        return buildBaseSchema()
            .property("metrics", (Consumer<SchemaUtil.Builder>) schema -> schema
                .type(JsonType.OBJECT)
                .additionalProperties(
                    additionalProperties -> additionalProperties.oneOf(
                        ref -> ref.ref("#/components/schemas/CounterMetric"),
                        ref -> ref.ref("#/components/schemas/GaugeMetric"),
                        ref -> ref.ref("#/components/schemas/MeterMetric"),
                        ref -> ref.ref("#/components/schemas/TimerMetric")
                    )
                )
            )
            .build();
    }

    /**
     * Returned unbuilt so getJsonSchemaWithMetrics can add a property before build().
     */
    private static SchemaUtil.Builder buildBaseSchema() {
        return SchemaUtil.builder()
            .description("Details about a perspective session")
            .type(JsonType.OBJECT)
            .property("userAgent", JsonType.STRING)
            .property("id", JsonType.STRING)
            .property("username", JsonType.STRING)
            .property("authorized", JsonType.BOOLEAN)
            .property("project", JsonType.STRING)
            .property("clientAddress", JsonType.STRING)
            .property("lastComm", JsonType.NUMBER)
            .property("sessionScope", JsonType.STRING)
            .property("activePages", JsonType.NUMBER)
            .property("recentBytesSent", JsonType.NUMBER)
            .property("totalBytesSent", JsonType.NUMBER)
            .property("pageIds", (Consumer<SchemaUtil.Builder>) schema -> schema
                .type(JsonType.ARRAY)
                .items((Consumer<SchemaUtil.Builder>) items -> items
                    .type(JsonType.STRING)
                )
            );
    }
}

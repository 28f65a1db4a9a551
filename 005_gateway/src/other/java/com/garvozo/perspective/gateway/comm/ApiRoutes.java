/*
 * Registers the Perspective gateway's JSON HTTP routes on a route group. They list, inspect and
 * terminate sessions, list a session's pages and a page's views, and copy the base themes into
 * core resources. The constructor adds two OpenAPI groups, and mountRoutes must then be called to
 * build and mount each route. Session-based handlers resolve the session through findSession,
 * which reads the sessionId parameter and falls back to a designer lookup when the value is not a
 * UUID; when a lookup finds nothing they send 404 and return null. Sessions are serialized by two
 * Gson instances: a simple one per item for the list and a verbose one with metric serializers for
 * the single-session detail.
 */
package com.garvozo.perspective.gateway.comm;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.ParameterObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;
import com.garvozo.ignition.gateway.web.session.WebUiSession;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.PerspectivePageInfo;
import com.garvozo.perspective.gateway.session.PerspectiveSessionInfo;
import com.garvozo.perspective.gateway.session.PerspectiveViewInfo;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ApiRoutes {

    /**
     * OpenAPI tags: session routes use SESSION_TAG and the theme-copy route uses
     * CONFIG_THEMES_TAG, matching the groups registered in the constructor.
     */
    private static final String SESSION_TAG = "perspective-sessions";
    private static final String CONFIG_THEMES_TAG = "config-perspective-themes";

    private final RouteGroup routes;
    private final GatewayHook.PerspectiveGatewayContext context;

    /**
     * Plain Gson used as the per-item serializer for the page and view lists.
     */
    private final Gson gson = new GsonBuilder().create();

    /**
     * Renderer for the single-session route. The session encoder is built with true and paired
     * with serializers for Gauge, Counter, Meter, Timer and Snapshot values. Gauge and Snapshot
     * are registered by type hierarchy so their subtypes also match, while the other three match
     * only their exact class.
     */
    private final Gson sessionInfoVerbose = new GsonBuilder()
    	.registerTypeAdapter(PerspectiveSessionInfo.class, new PerspectiveSessionInfo.SimplifiedGsonEncoder(true))
        .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
        .registerTypeAdapter(Counter.class, new MetricCounterSerializer())
        .registerTypeAdapter(Meter.class, new MetricMeterSerializer())
        .registerTypeAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .create();

    /**
     * Per-item serializer for the session list: the session encoder is built with false and has no
     * metric serializers registered.
     */
    private final Gson sessionInfoSimple = new GsonBuilder()
    	.registerTypeAdapter(PerspectiveSessionInfo.class, new PerspectiveSessionInfo.SimplifiedGsonEncoder(false))
    	.create();

    private final LoggerEx log = PerspectiveModule.getLogger("ApiRoutes");

    public ApiRoutes(GatewayHook.PerspectiveGatewayContext context, RouteGroup routeGroup) {
        this.routes = routeGroup;
        this.context = context;

        // Both tags sit under the same "Perspective" heading; each route joins one of them through
        // its openApi tag call.
        routeGroup.addOpenApiGroup("Perspective", SESSION_TAG);
        routeGroup.addOpenApiGroup("Perspective", CONFIG_THEMES_TAG);
    }

    public void mountRoutes() {
        // The list handler returns every session info from the monitor. Filtering by the named
        // search fields and per-item serialization with sessionInfoSimple are left to the route
        // builder.
        routes.newRoute("/api/v1/sessions/")
                .type("application/json")
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .itemListHandler((req, res) -> context.getSessionMonitor().getSessionInfos())
                .searchFields("userAgent", "id", "username", "project", "clientAddress")
                .itemSerializer(this.sessionInfoSimple)
                .itemSchema(PerspectiveSessionInfo.getJsonSchema())
                .openApi(api -> api
                    .tag(SESSION_TAG)
                    .summary("Perspective Sessions")
                    .description("Retrieves a list of all active perspective sessions.")
                )
                .mount();

        // The handler returns either the session info or null after sending 404. Successful
        // results are rendered with the verbose Gson, matching the schema advertised with metrics.
        routes.newRoute("/api/v1/session/:sessionId")
                .type("application/json")
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .handler(this::getSessionInfo)
                .renderer(this.sessionInfoVerbose::toJson)
                .openApi(api -> api
                    .tag(SESSION_TAG)
                    .summary("Perspective Session Detail")
                    .description("Returns the details about a single session.")
                    .pathParameter("sessionId", "ID of the session to return", JsonType.STRING, null)

                    .response(200, "Success.", "application/json", PerspectiveSessionInfo.getJsonSchemaWithMetrics())
                    .response(404, "The session ID does not exist")
                )
                .mount();

        // DELETE on the plural path with WRITE permission and no caching. sessionId may be
        // repeated to terminate several sessions in one request.
        routes.newRoute("/api/v1/sessions")
                .method(HttpMethod.DELETE)
                .type("application/json")
                .nocache()
                .handler(this::terminateSessions)
                .requirePermission(PermissionType.WRITE)
                .openApi(api -> api
                    .tag(SESSION_TAG)
                    .summary("Terminate Perspective Session(s)")
                    .description("Terminates one or more perspective sessions.")
                    .parameter(ParameterObject.query(
                        "sessionId",
                        "ID of the session to terminate",
                        true,
                        false,
                        SchemaUtil.builder()
                            .type(JsonType.ARRAY)
                            .items(JsonType.STRING)
                            .build()
                    ))
                    .queryParameter("message", "Message to send to the client", false, JsonType.STRING, null)

                    .response(200, "Success. Returns the number of sessions terminated.", "application/json",
                              SchemaUtil.builder()
                                  .type(JsonType.OBJECT)
                                  .property("terminated", JsonType.NUMBER)
                                  .build()
                    )
                    .response(400, "The request was malformed.")
                    .response(404, "No valid sessions found to close.")
                )
                .mount();

        // Lists page infos for one session and serializes each one with the plain Gson.
        routes.newRoute("/api/v1/session/:sessionId/pages")
                .type("application/json")
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .itemListHandler(this::getSessionPages)
                .searchFields("id")
                .itemSerializer(this.gson)
                .itemSchema(SchemaUtil.fromType(PerspectivePageInfo.class))
                .openApi(api -> api
                    .tag(SESSION_TAG)
                    .summary("Perspective Pages")
                    .description("Retrieves a list of all pages in a session.")
                    .pathParameter("sessionId", "ID of the session", JsonType.STRING, null)

                    .response(404, "The session ID does not exist")
                )
                .mount();

        // Lists the view infos of one page in one session; an unknown session or page gives 404.
        routes.newRoute("/api/v1/session/:sessionId/page/:pageId/views")
                .type("application/json")
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .itemListHandler(this::getPageViews)
                .searchFields("id")
                .itemSerializer(this.gson)
                .itemSchema(SchemaUtil.fromType(PerspectiveViewInfo.class))
                .openApi(api -> api
                    .tag(SESSION_TAG)
                    .summary("Perspective Views")
                    .description("Retrieves a list of all views active on a single page of a single session.")
                    .pathParameter("sessionId", "ID of the session", JsonType.STRING, null)
                    .pathParameter("pageId", "ID of the page", JsonType.STRING, null)

                    .response(404, "The session ID or page ID does not exist")
                )
                .mount();

        // On success the response body is {"success": true}. Any exception sets status 500 and
        // returns the same shape with the serialized exception, so both outcomes carry a JSON body
        // matching CopyThemeResponse's schema.
        routes.newRoute("/api/v1/themes/copy-base-themes")
                .type("application/json")
                .method(HttpMethod.POST)
                .handler((req, res) -> {
                    try {
                        this.context.getThemeManager().copyReservedThemesToCore();
                        return new CopyThemeResponse(true, null).toJson();
                    } catch (Exception e) {
                        res.setStatus(500);
                        return new CopyThemeResponse(false, e).toJson();
                    }
                })
                .requirePermission(PermissionType.WRITE)
                .openApi(api -> api
                    .tag(CONFIG_THEMES_TAG)
                    .summary("Copy Base Themes")
                    .description("Copies the base 'light' and 'dark' themes from system resources into core " +
                                     "resources to serve as a reference for custom themes.")
                    .response(200, "The base themes were successfully copied.", "application/json",
                              CopyThemeResponse.getJsonSchema())
                    .response(500, "An error occurred while attempting to copy base themes.", "application/json",
                              CopyThemeResponse.getJsonSchema())
                )
                .mount();
    }

    /**
     * A missing sessionId, an unknown UUID and an unknown designer id all end here as 404 with a
     * null body.
     */
    private PerspectiveSessionInfo getSessionInfo(RequestContext req, HttpServletResponse res) throws IOException {
        Optional<PerspectiveSessionInfo> info = findSession(req).map(InternalSession::getSessionInfo);
        if (info.isPresent()) {
            return info.get();
        } else {
            res.sendError(404);
            return null;
        }
    }

    private @Nullable List<PerspectivePageInfo> getSessionPages(RequestContext req, HttpServletResponse res)
        throws IOException
    {
        // Builds the page info list in the order returned by getPages; a session with no pages
        // yields an empty list, not 404.
        Optional<List<PerspectivePageInfo>> infos = findSession(req)
            .map(session -> session.getPages().stream().map(PageModel::getPageInfo).toList());
        if (infos.isPresent()) {
            return infos.get();
        } else {
            res.sendError(404);
            return null;
        }
    }

    private @Nullable List<PerspectiveViewInfo> getPageViews(RequestContext req, HttpServletResponse res)
        throws IOException
    {
        Optional<InternalSession> session = findSession(req);

        if (session.isPresent()) {
            // A null pageId, an unknown session and a page id matching no page all fall through to
            // the same 404 below.
            String pageId = req.getParameter("pageId");
            if (pageId != null) {
                // Ids are compared with equals. If several pages shared an id, findAny could
                // return any one of them.
                Optional<PageModel> page = session.get()
                    .getPages()
                    .stream()
                    .filter(p -> pageId.equals(p.getId()))
                    .findAny();

                if (page.isPresent()) {
                    return page.get().getViews().stream().map(ViewModel::getViewInfo2).toList();
                }
            }
        }

        res.sendError(404);
        return null;
    }

    private JsonElement terminateSessions(RequestContext req, HttpServletResponse res) throws IOException {
        // getParameterValues collects every sessionId value, so ?sessionId=a&sessionId=b gives two
        // ids. It returns null when the parameter is absent, which is answered with 400.
        String[] ids = req.getRequest().getParameterValues("sessionId");
        if (ids == null) {
            res.sendError(400);
            return null;
        }

        // Unknown ids are dropped silently, and only running sessions with Client scope are kept.
        // For example, with three ids where one is unknown, one is not running and one is a
        // running client session, one session remains and the response reports 1.
        List<InternalSession> sessions = Arrays.stream(ids)
            .map(this::findSession)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(session -> session.isRunning() && session.scope() == SessionScope.Client)
            .toList();

        // If no id survives the filters the reply is 404, not a count of zero.
        if (sessions.isEmpty()) {
            res.sendError(404);
            return null;
        }

        String terminateMessageParam = req.getParameter("message");
        // A null, empty or whitespace-only message is passed on as null, so close receives either
        // real text or nothing.
        String message = StringUtils.isBlank(terminateMessageParam) ? null : terminateMessageParam;

        // The user name is used only in the log line; it falls back to "Unknown" when there is no
        // web UI session or no authenticated user.
        String userName = WebUiSession.find(req)
            .map(WebUiSession::getUserContext)
            .flatMap(WebAuthUserContext::getWebAuthUser)
            .map(WebAuthUser::getUserName)
            .orElse("Unknown");

        log.infof("\"%s\" terminating %d sessions with message: \"%s\"", userName, sessions.size(), message);

        // Each close is queued on that session's own queue rather than run on the request thread.
        // The response therefore returns the number of sessions queued, not confirmed as closed. A
        // failure in one close is logged and does not affect the others or the response.
        sessions.forEach(session -> session.queue().submit(() -> {
            try {
                session.close(message);
            } catch (Exception unexpected) {
                log.warn("Error terminating session.", unexpected);
            }
        }));

        JsonObject ret = new JsonObject();
        ret.addProperty("terminated", sessions.size());
        return ret;
    }

    /**
     * Reads the sessionId request parameter, which for the routes above comes from the :sessionId
     * path segment.
     */
    private Optional<InternalSession> findSession(RequestContext req) {
        return findSession(req.getParameter("sessionId"));
    }

    /**
     * Null yields empty without any lookup. A value that UUID.fromString cannot parse, such as
     * "abc", throws and is retried as a designer session id.
     */
    private Optional<InternalSession> findSession(@Nullable String sessionId) {
        if (sessionId != null) {
            try {
                UUID id = UUID.fromString(sessionId);
                return this.context.getSessionMonitor().findSession(id);
            } catch (Exception e) {
                // not a UUID, so treat it as a designer session id
                return this.context.getSessionMonitor().findDesignerSession(sessionId);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Body of the theme-copy route: a success flag plus, on failure, the exception.
     */
    private record CopyThemeResponse(boolean success, @Nullable Throwable problem) {

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("success", success);

            if (problem != null) {
                // Gson with the Throwable serializer is built only when there is a problem to
                // report. Serializing with Throwable.class as the declared type lets the hierarchy
                // adapter apply whatever the exception's runtime class is.
                Gson g = new GsonBuilder()
                         .registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
                         .create();
                obj.add("problem", g.toJsonTree(problem, Throwable.class));
            }

            return obj;
        }

        public static JsonObject getJsonSchema() {
            // The schema declares success as a boolean and copies ThrowableSerializer's schema
            // into the problem property, matching what toJson emits.
            return SchemaUtil.builder()
                .property("success", JsonType.BOOLEAN, "Indicates whether the resources were successfully copied")
                .property("problem", (Consumer<SchemaUtil.Builder>) sub -> sub.copy(ThrowableSerializer.getJsonSchema()))
                .build();
        }
    }
}

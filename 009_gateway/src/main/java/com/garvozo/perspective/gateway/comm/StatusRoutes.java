/*
 * Mounts two JSON GET routes for the status section. One lists every session's info; the other
 * returns one session looked up by auth session id and project name. Both are restricted to
 * WicketAccessControl.STATUS_SECTION and share one static Gson that serializes metric objects
 * through dedicated serializers. The routes exist only after mountRoutes runs.
 */
package com.garvozo.perspective.gateway.comm;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.session.PerspectiveSessionInfo;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

public class StatusRoutes {

    private final RouteGroup routes;
    private final GatewayHook.PerspectiveGatewayContext context;

    /**
     * The Gauge and Snapshot adapters are hierarchy adapters, so subclasses use them too. The
     * Counter, Meter and Timer adapters match only those exact types.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
            .registerTypeAdapter(Counter.class, new MetricCounterSerializer())
            .registerTypeAdapter(Meter.class, new MetricMeterSerializer())
            .registerTypeAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .create();

    private final LoggerEx log = PerspectiveModule.getLogger("StatusRoutes");

    public StatusRoutes(GatewayHook.PerspectiveGatewayContext context, RouteGroup routes) {
        this.routes = routes;
        this.context = context;
    }

    // Routes for viewing status page
    public void mountRoutes() {
        // The handler ignores the request and response; the JsonObject it returns becomes the
        // body.
        routes.newRoute("/status/sessions/")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler((req, res) -> sessionsInfo())
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // The colon segments are path parameters, read back by name with req.getParameter in
        // projectSessionInfo.
        routes.newRoute("/status/sessions/:auth_session_id/:project_name")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler(this::projectSessionInfo)
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
    }

    private JsonObject sessionsInfo() {
        JsonObject data = new JsonObject();
        List<PerspectiveSessionInfo> sessions = context.getSessionMonitor().getSessionInfos();
        data.add("sessions", GSON.toJsonTree(sessions));
        return data;
    }

    private JsonObject projectSessionInfo(RequestContext req, HttpServletResponse res) throws IOException {
        String authSessionId = req.getParameter("auth_session_id");
        String projectName = req.getParameter("project_name");

        // Both parameters must be present for a lookup; otherwise control falls straight through
        // to the 404.
        if (authSessionId != null && projectName != null) {
            Optional<PerspectiveSessionInfo> info = context.getSessionMonitor().getProjectSessionInfo(
                authSessionId, projectName);

            if (info.isPresent()) {
                JsonObject data = new JsonObject();
                data.add("session", GSON.toJsonTree(info.get()));
                return data;
            }
            else {
                log.infof("Requested session for \"%s\", does not exist.", projectName);
            }
        }

        // Reached when a parameter is missing or no session matches. If project_name is missing,
        // the message contains "null" in place of the name. The method returns null because the
        // error has already been sent.
        res.sendError(404, String.format("Requested session for \"%s\", does not exist.", projectName));
        return null;
    }
}

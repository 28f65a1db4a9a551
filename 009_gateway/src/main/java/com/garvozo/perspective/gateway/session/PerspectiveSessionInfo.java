/*
 * Builds a read-only snapshot of one Perspective session for reporting. Each of the three private
 * constructors is reached through a static factory and fills the fields from one source: a project
 * session, a designer session paired with its HTTP session, or a secured project session. Fields
 * start with placeholder defaults, so a value that a constructor does not overwrite still reads
 * sensibly. SimplifiedGsonEncoder writes the scalar fields to JSON and reduces the page report to
 * a list of page ids. It does not write parentSessionId or metrics; metrics are read through
 * getMetrics instead.
 */
package com.garvozo.perspective.gateway.session;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.perspective.gateway.api.WebAuthStatus;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PerspectiveSessionInfo {

    private String userAgent = "Unidentified";
    private String parentSessionId = "Unidentified";
    private String id = "Unidentified";
    /**
     * This default is kept by the project and secured constructors when the auth status holds no
     * user, because they only assign the name inside ifPresent.
     */
    private String username = "Unauthenticated";
    private boolean authorized;
    private String project = "";
    private Long uptime = 0L;
    private String clientAddress = "Unknown";
    private Long lastComm = 0L;
    private String sessionScope = "";
    private int activePages = 0;
    private Long recentBytesSent = 0l;
    /**
     * Kept as the string form of the collection's total byte count, so the encoder emits it as a
     * JSON string rather than a number.
     */
    private String totalBytesSent;
    /**
     * Page report entries, each expected to be a JSON object with a "pageId" member, because the
     * encoder reads that member from every entry.
     */
    private JsonArray pages;
    private Map<String, Metric> metrics;

    private PerspectiveSessionInfo(PerspectiveProjectSession projectSession) {
        PerspectiveSessionCollection sessionCollection = projectSession.getSessionCollection();
        WebAuthStatus authStatus = projectSession.getWebAuthStatus();
        Optional<WebAuthUser> authUser = authStatus.getUser();

        this.userAgent = sessionCollection.getDevice().userAgent;
        this.parentSessionId = sessionCollection.uuid;

        this.clientAddress = sessionCollection.getRemoteAddr();
        this.id = projectSession.getSessionId().toString();
        // When no user is present, the name stays "Unauthenticated", while authorized still comes
        // from the auth status on the next line.
        authUser.ifPresent(au -> this.username = au.getUserName());
        this.authorized = authStatus.isAuthorized();
        this.project = projectSession.getProjectName();

        // Both are durations measured back from now and converted to milliseconds by the session.
        uptime = projectSession.getUptime(TimeUnit.MILLISECONDS);
        lastComm = projectSession.getLastComm(TimeUnit.MILLISECONDS);

        pages = projectSession.getPageReport();
        // activePages is simply the number of entries in the page report.
        activePages = pages.size();

        totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        recentBytesSent = sessionCollection.getRecentBytesSent();

        // StringUtils.lowerCase returns null for a null device type instead of throwing.
        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);

        metrics = getAllMetrics(projectSession.getSessionStats());
    }

    /**
     * Designer variant: the id is the HTTP session's public id, and the address and username come
     * from HTTP session attributes rather than from the auth status.
     */
    private PerspectiveSessionInfo(PerspectiveDesignSession designSession, ClientReqSession httpSession) {
        PerspectiveSessionCollection sessionCollection = designSession.getSessionCollection();
        this.userAgent = sessionCollection.getDevice().userAgent;
        this.id = httpSession.getPublicId();
        this.parentSessionId = sessionCollection.uuid;

        String host = (String) httpSession.getAttribute("remoteHost");
        String addr = (String) httpSession.getAttribute("remoteAddr");
        // If host is null the result is the literal "null". If host equals addr, only the host is
        // kept. Otherwise both appear: host "alpha" and addr "beta" give "alpha (beta)".
        this.clientAddress = (host == null) ? "null" : (host.equals(addr)) ? host : host + " (" + addr + ")";

        this.uptime = designSession.getUptime(TimeUnit.MILLISECONDS);
        this.lastComm = designSession.getLastComm(TimeUnit.MILLISECONDS);

        this.username = (String) httpSession.getAttribute("userName");
        // Designer sessions are reported as authorized unconditionally.
        this.authorized = true;
        this.project = designSession.getProjectName();

        this.pages = designSession.getPageReport();
        this.activePages = pages.size();

        this.totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        this.recentBytesSent = sessionCollection.getRecentBytesSent();

        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);

        this.metrics = getAllMetrics(designSession.getSessionStats());
    }

    /**
     * Same as the project session constructor except that no page report is taken.
     */
    private PerspectiveSessionInfo(SecuredPerspectiveProjectSession securedProjectSession) {
        PerspectiveSessionCollection sessionCollection = securedProjectSession.getSessionCollection();
        WebAuthStatus authStatus = securedProjectSession.getWebAuthStatus();
        Optional<WebAuthUser> authUser = authStatus.getUser();

        this.userAgent = sessionCollection.getDevice().userAgent;
        this.parentSessionId = sessionCollection.uuid;

        this.clientAddress = sessionCollection.getRemoteAddr();
        this.id = securedProjectSession.getSessionId().toString();
        authUser.ifPresent(au -> this.username = au.getUserName());
        this.authorized = authStatus.isAuthorized();
        this.project = securedProjectSession.getProjectName();

        uptime = securedProjectSession.getUptime(TimeUnit.MILLISECONDS);
        lastComm = securedProjectSession.getLastComm(TimeUnit.MILLISECONDS);

        totalBytesSent = sessionCollection.getTotalBytesSent().toString();
        recentBytesSent = sessionCollection.getRecentBytesSent();

        this.sessionScope = StringUtils.lowerCase(sessionCollection.getDevice().type);

        // An empty array keeps activePages at 0 and lets the encoder's forEach produce an empty
        // pageIds list.
        this.pages = new JsonArray();

        metrics = getAllMetrics(securedProjectSession.getSessionStats());
    }

    /**
     * Strips the session prefix and its dot separator from each registry name. For example, prefix
     * "perspective.session-u" turns "perspective.session-u.fetches" into "fetches". The map built
     * by toMap promises no ordering.
     */
    private Map<String, Metric> getAllMetrics(SessionStats stats) {
        String prefix = stats.getPrefix();
        return stats.getAllMetrics().entrySet().stream()
            .map(e -> Pair.of(e.getKey().substring(prefix.length() + 1), e.getValue()))
            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    /**
     * Empty when the session collection has no HTTP session or when that session is not a
     * ClientReqSession.
     */
    static Optional<PerspectiveSessionInfo> fromDesignerSession(PerspectiveDesignSession session) {
        return session.getSessionCollection().getHttpSession()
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
     * Compact serializer that turns the page report into an array of page ids.
     */
    public static class SimplifiedGsonEncoder implements JsonSerializer<PerspectiveSessionInfo> {
        @Override
        public JsonElement serialize(final PerspectiveSessionInfo info, final Type type, final JsonSerializationContext context) {
            final JsonObject obj = new JsonObject();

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
            //noinspection UnstableApiUsage
            info.pages.forEach(e -> pageIds.add(e.getAsJsonObject().get("pageId")));
            obj.add("pageIds", pageIds);

            return obj;
        }
    }

}

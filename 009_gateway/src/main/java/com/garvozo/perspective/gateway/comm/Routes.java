/*
 * Serves the Perspective runtime over HTTP and ties each request to a
 * PerspectiveSessionCollection. mountRoutes registers every route on the given group; each handler
 * reads its route parameters, and on failure calls sendError and returns null. The fetch and
 * client-log routes are checked twice: requireSession lets them through only for a running project
 * session of client or designer scope, and AuthenticatedRouteHandlerWrapper finds that session
 * again, checks its web authorization and hands it to the handler. Collections live as an
 * attribute of an HTTP session: the designer's gateway session when the designer header names one,
 * otherwise the request's own.
 */
package com.garvozo.perspective.gateway.comm;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.perspective.common.DesignerPageParams;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.symbols.util.SymbolStylesUtil;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.messages.json.HelloResponse;
import com.garvozo.perspective.gateway.messages.json.LogMessage;
import com.garvozo.perspective.gateway.messages.json.RedundancyStatus;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.NativeDevice;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;
import com.garvozo.perspective.gateway.session.SessionClosedException;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The data routes of the Perspective runtime: the client page, the client's hello, the designer page, project and
 * theme styles, icon libraries, fetchables and client log posts. Also finds or creates the {@link PerspectiveSessionCollection}
 * that a request belongs to.
 */
public class Routes {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("Routes");

    /**
     * Requests from the designer's embedded browser carry the designer's gateway session id in this header; their
     * sessions are designer sessions kept on that gateway session.
     */
    public static final String DESIGNER_SESSION_ID_HEADER = "designer-session-id";

    private static final String CSS = "text/css";

    private final GatewayHook.PerspectiveGatewayContext context;
    private final RouteGroup routes;

    public Routes(GatewayHook.PerspectiveGatewayContext context, RouteGroup routes) {
        this.context = context;
        this.routes = routes;
    }

    public void mountRoutes() {
        // Any path under a project's client URL gets the same index page, since clientPage reads
        // only project_name.
        routes.newRoute("/client/:project_name/*")
            .type("text/html")
            .nocache()
            .handler(this::clientPage)
            .mount();

        // Only POST is mounted; the page id comes from the path, and a sessionId parameter may be
        // added.
        routes.newRoute("/hello/:project_name/:page_id")
            .type("application/json")
            .method(HttpMethod.POST)
            .nocache()
            .handler(this::hello)
            .mount();

        routes.newRoute("/design")
            .type("text/html")
            .method(HttpMethod.POST)
            .nocache()
            .handler(this::designerPage)
            .mount();

        // The handler reads only project_name; the hash segment only makes the URL differ.
        routes.newRoute("/style-classes/:project_name/:hash/style.css")
            .type(CSS)
            .handler(this::styleClasses)
            .mount();

        // Only project_name and theme are read; the hash is not.
        routes.newRoute("/symbol-style-classes/:project_name/:theme/:hash/symbols.css")
            .type(CSS)
            .handler(this::symbolStyles)
            .mount();

        routes.newRoute("/themes/:theme")
            .type(CSS)
            .handler(this::theme)
            .mount();

        routes.newRoute("/icons/:library")
            .type("image/svg+xml")
            .handler(this::iconLibrary)
            .mount();

        // No content type is set here; the fetch handler is given the response to write.
        routes.newRoute("/fetch/:project_name/:id")
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .nocache()
            .handler(new AuthenticatedRouteHandlerWrapper(this::fetch))
            .mount();

        // Posts answer "ok" whether or not they carried any log entries.
        routes.newRoute("/client-log/:project_name")
            .type("text/plain")
            .method(HttpMethod.POST)
            .accessControl(requireSession(EnumSet.of(SessionScope.Client, SessionScope.Designer)))
            .nocache()
            .handler(new AuthenticatedRouteHandlerWrapper(this::clientLog))
            .mount();
    }

    private Object clientPage(RequestContext req, HttpServletResponse res) throws IOException {
        // An unknown project and a project that is not runnable both get 404, with different
        // messages.
        Optional<PerspectiveProject> project = context.getProjectCache().get(req.getParameter("project_name"));
        if (project.isEmpty()) {
            res.sendError(404, "Project does not exist.");
            return null;
        }
        if (!project.get().runnable) {
            res.sendError(404, "Project is not runnable.");
            return null;
        }
        return RoutesUtils.buildClientIndexPage(
            context, project.get(), userAgent(req.getRequest()), RoutesUtils.wellKnownQualityCodes());
    }

    /**
     * The designer posts the project and tab to show as JSON; the page hands them to the client before it loads.
     */
    private Object designerPage(RequestContext req, HttpServletResponse res) throws IOException {
        HttpServletRequest request = req.getRequest();
        // Without the designer header this creates a client collection, and with it an HTTP
        // session, before the request is refused with 403.
        if (getOrCreateSession(context, request).getScope() != SessionScope.Designer) {
            res.sendError(403, "Designer session required.");
            return null;
        }
        DesignerPageParams params;
        try {
            // Malformed JSON counts as missing parameters and gets 400; an IOException from the
            // reader propagates.
            params = context.getSharedGson().fromJson(request.getReader(), DesignerPageParams.class);
        } catch (JsonParseException e) {
            params = null;
        }
        // projectName is the one field required before the project lookup.
        if (params == null || params.projectName == null) {
            res.sendError(400, "Missing designer page parameters.");
            return null;
        }
        Optional<PerspectiveProject> project = context.getProjectCache().get(params.projectName);
        if (project.isEmpty()) {
            res.sendError(404, "Project does not exist.");
            return null;
        }
        // The posted parameters are written back as JSON into a script tag that sets
        // window.__designerPageParams, added to the index page markup.
        String markup = "<script>window.__designerPageParams = "
            + context.getSharedGson().toJson(params) + ";</script>";
        return RoutesUtils.buildClientIndexPage(
            context, project.get(), userAgent(request), RoutesUtils.wellKnownQualityCodes(), markup);
    }

    /**
     * The client's greeting before it opens a page's websocket: says whether it may run the project and, when it
     * may, hands it the one-time token that the websocket servlet claims. A "sessionId" parameter asks to resume
     * that session; a recently closed one answers with its closing message instead.
     */
    private Object hello(RequestContext req, HttpServletResponse res) throws IOException {
        String projectName = req.getParameter("project_name");
        String pageId = req.getParameter("page_id");
        Optional<PerspectiveProject> project = context.getProjectCache().get(projectName);
        if (project.isEmpty()) {
            res.sendError(404, "Project does not exist.");
            return null;
        }
        PerspectiveSessionCollection sessions = getOrCreateSession(context, req.getRequest());
        // The license permit depends on the collection's scope and on whether it is a valid mobile
        // or workstation client; it is sent whatever the project state.
        HelloResponse.Builder hello = HelloResponse.builder()
            .license(GatewayHook.get(context.getGatewayContext()).getLicenseState()
                .getPermit(sessions.getScope(), sessions.isValidMobile(), sessions.isValidWorkstation()))
            .redundancy(new RedundancyStatus(context.getGatewayContext().getRedundancyManager()))
            .isRunnable(project.get().runnable);
        // A designer session gets a session and token even for a project that is not runnable; a
        // client then learns only the license, redundancy and runnable flag.
        if (project.get().runnable || sessions.getScope() == SessionScope.Designer) {
            String sessionId = req.getParameter("sessionId");
            try {
                // Without sessionId the project's session is found or created; with one, that
                // session is asked for by id, and a closed one throws SessionClosedException.
                InternalSession session = sessionId == null ? sessions.getOrCreateSession(projectName)
                    : sessions.getOrCreateSession(projectName, UUID.fromString(sessionId));
                session.onHello();
                // The visitor fills the builder from the page's state; a missing page adds
                // nothing.
                session.visitPage(pageId, new InternalSession.PageVisitor() {
                    @Override
                    public void onPageFound(PageModel page) {
                        // a page that is still connected is open in another tab: this one needs its own id
                        hello.created(page.getCreated()).newTabId(page.isConnected());
                    }

                    @Override
                    public void onPageMissing() {
                    }

                    @Override
                    public void onPageLoggedOut(String message) {
                        hello.loggedOutMessage(message);
                    }

                    @Override
                    public void onPageClosed(String message) {
                        hello.pageClosedMessage(message);
                    }
                });
                // The token is created for "websocket" with the page id as its JSON payload.
                hello.sessionId(session.getSessionId())
                    .webAuthStatus(session.getWebAuthStatus())
                    .token(session.createToken("websocket", new JsonPrimitive(pageId)));
            } catch (SessionClosedException e) {
                // The answer then carries the session's closing message.
                hello.sessionClosedMessage(e.getMessage());
            }
        }
        return context.getSharedGson().toJson(hello.build());
    }

    private Object styleClasses(RequestContext req, HttpServletResponse res) throws IOException {
        Optional<PerspectiveProject> project = context.getProjectCache().get(req.getParameter("project_name"));
        if (project.isEmpty()) {
            res.sendError(404);
            return null;
        }
        PerspectiveProject p = project.get();
        // The project stylesheet follows the combined styles after a newline: "a{}" and "b{}" give
        // "a{}\nb{}"; without a stylesheet only the combined styles are sent.
        return p.stylesheet == null ? p.combinedStyles : p.combinedStyles + "\n" + p.stylesheet;
    }

    private Object symbolStyles(RequestContext req, HttpServletResponse res) throws IOException {
        Optional<PerspectiveProject> project = context.getProjectCache().get(req.getParameter("project_name"));
        if (project.isEmpty()) {
            res.sendError(404);
            return null;
        }
        // The theme name is passed to the project as given.
        return project.get().getSymbolStyles(req.getParameter("theme"));
    }

    private Object theme(RequestContext req, HttpServletResponse res) throws IOException {
        String theme = req.getParameter("theme");
        // A trailing ".css" is dropped before lookup, so "dark.css" and "dark" find the same
        // theme.
        if (theme.endsWith(".css")) {
            theme = theme.substring(0, theme.length() - ".css".length());
        }
        Optional<String> css = context.getThemeManager().getTheme(theme);
        if (css.isEmpty()) {
            res.sendError(404);
            return null;
        }
        return css.get();
    }

    private Object iconLibrary(RequestContext req, HttpServletResponse res) throws IOException {
        String library = req.getParameter("library");
        // The same for ".svg": "material.svg" and "material" name the same library.
        if (library.endsWith(".svg")) {
            library = library.substring(0, library.length() - ".svg".length());
        }
        Optional<String> svg = context.getIconManager().getLibrary(library);
        if (svg.isEmpty()) {
            res.sendError(404);
            return null;
        }
        return svg.get();
    }

    private Object fetch(AuthenticatedRequestContext ctx) throws IOException {
        UUID id;
        try {
            // A malformed id answers 404 without reaching the cache.
            id = UUID.fromString(ctx.requestContext().getParameter("id"));
        } catch (IllegalArgumentException e) {
            ctx.httpServletResponse().sendError(404);
            return null;
        }
        ((FetchableCacheImpl) context.getFetchableCache()).fetch(id, ctx.session(), ctx.httpServletResponse());
        return null;
    }

    private Object clientLog(AuthenticatedRequestContext ctx) throws IOException {
        // A Gson derived from the shared one with a LogMessage deserializer; an empty body parses
        // to null and nothing is logged.
        ClientLogPost post = context.getSharedGson().newBuilder()
            .registerTypeAdapter(LogMessage.class, new LogMessage.Deserializer()).create()
            .fromJson(ctx.requestContext().getRequest().getReader(), ClientLogPost.class);
        if (post != null && post.lg != null) {
            PerspectiveSessionCollection sessions = ctx.session().getSessionCollection();
            // Null entries are skipped; each other entry goes to the collection's handleLogs.
            post.lg.stream().filter(Objects::nonNull).forEach(sessions::handleLogs);
        }
        return "ok";
    }

    private static String userAgent(HttpServletRequest request) {
        // A missing header becomes an empty string.
        return Objects.requireNonNullElse(request.getHeader("User-Agent"), "");
    }

    // region sessions

    /**
     * Finds the session collection the request belongs to, or creates it. A request carrying the designer session
     * header gets the designer's collection; any other gets a client collection kept on its HTTP session.
     */
    public static PerspectiveSessionCollection getOrCreateSession(
        PerspectiveContext context,
        HttpServletRequest request
    ) {
        List<Locale> locales = Collections.list(request.getLocales());
        HttpSession designerSession = findDesignerSession(context, request);
        // The designer header wins: the collection lives on the designer's gateway session, with
        // Designer scope, no security zones and the designer device.
        if (designerSession != null) {
            return getOrCreateSession(
                context,
                designerSession,
                SessionScope.Designer,
                request.getRemoteHost(),
                request.getRemoteAddr(),
                locales,
                ImmutableSet.of(),
                NativeDevice.forDesigner());
        }

        NativeDevice device = NativeDevice.from(request);
        // getSession(true) creates the HTTP session when the request has none.
        PerspectiveSessionCollection sessions = getOrCreateSession(
            context,
            request.getSession(true),
            SessionScope.Client,
            request.getRemoteHost(),
            request.getRemoteAddr(),
            locales,
            ImmutableSet.of(),
            device);
        // Runs on every request, also when the collection already existed, so the stored device is
        // handed the device read from this request.
        sessions.getDevice().updateChallenge(device);
        return sessions;
    }

    /**
     * Returns the collection bound to the given HTTP session, or builds one and binds it, which starts it.
     */
    public static PerspectiveSessionCollection getOrCreateSession(
        PerspectiveContext context,
        HttpSession httpSession,
        SessionScope scope,
        String remoteHost,
        String remoteAddr,
        List<Locale> locales,
        ImmutableCollection<String> securityZones,
        NativeDevice device
    ) {
        // Holding the session object's lock makes the lookup and the bind one step for threads
        // sharing that object, so they get one collection.
        synchronized (httpSession) {
            Object existing = httpSession.getAttribute(PerspectiveSessionCollection.SESSION_KEY);
            // An existing collection is returned as is; the scope, addresses, locales and device
            // passed in are then ignored.
            if (existing instanceof PerspectiveSessionCollection) {
                return (PerspectiveSessionCollection) existing;
            }

            PerspectiveSessionCollection sessions = PerspectiveSessionCollection.builder()
                .withContext(context)
                .withSessionId(httpSession.getId())
                .withScope(scope)
                .withRemoteHost(remoteHost)
                .withRemoteAddress(remoteAddr)
                .withLocales(locales)
                .withSecurityZones(securityZones)
                .withDevice(device)
                .create();
            // Bound before returning, so the next request on this session finds it at the check
            // above.
            httpSession.setAttribute(PerspectiveSessionCollection.SESSION_KEY, sessions);
            return sessions;
        }
    }

    /**
     * The collection the request already belongs to, without creating one.
     */
    public static Optional<PerspectiveSessionCollection> findSessionCollection(
        PerspectiveContext context,
        HttpServletRequest request
    ) {
        // Same order as getOrCreateSession, but getSession(false) never creates an HTTP session,
        // so a request with none finds nothing.
        HttpSession httpSession = findDesignerSession(context, request);
        if (httpSession == null) {
            httpSession = request.getSession(false);
        }
        // An attribute of another type counts as no collection.
        return Optional.ofNullable(httpSession)
            .map(s -> s.getAttribute(PerspectiveSessionCollection.SESSION_KEY))
            .filter(PerspectiveSessionCollection.class::isInstance)
            .map(PerspectiveSessionCollection.class::cast);
    }

    @Nullable
    private static HttpSession findDesignerSession(PerspectiveContext context, HttpServletRequest request) {
        String designerSessionId = request.getHeader(DESIGNER_SESSION_ID_HEADER);
        // A blank header counts as absent.
        if (designerSessionId == null || designerSessionId.isBlank()) {
            return null;
        }
        // Null when no gateway session has this id; the request is then treated like one without
        // the header.
        return context.getGatewayContext().getGatewaySessionManager().findSession(designerSessionId);
    }

    /**
     * The running project session of the request's collection, for the project named in the route.
     */
    private static Optional<InternalSession> findProjectSession(RequestContext req) {
        // The method is static, so the context comes from the gateway singleton.
        PerspectiveContext context = GatewayHook.get(IgnitionGateway.get()).getContext();
        String projectName = req.getParameter("project_name");
        // Routes without project_name never have a project session.
        if (projectName == null) {
            return Optional.empty();
        }
        // Only a session that is running counts; a stopped one is treated as absent.
        return findSessionCollection(context, req.getRequest())
            .flatMap(sessions -> sessions.findProjectSession(projectName))
            .filter(InternalSession::isRunning);
    }

    /**
     * Lets a request through only when it belongs to a running project session of one of the given scopes.
     */
    public static AccessControlStrategy requireSession(@Nonnull EnumSet<SessionScope> scopes) {
        // Denies when there is no running project session or when its scope is not in the set.
        return req -> findProjectSession(req).filter(session -> scopes.contains(session.scope())).isPresent();
    }

    /**
     * A route request together with the project session it belongs to.
     */
    public record AuthenticatedRequestContext(
        RequestContext requestContext,
        HttpServletResponse httpServletResponse,
        InternalSession session
    ) {
    }

    @FunctionalInterface
    public interface AuthenticatedRouteHandler {
        Object handle(AuthenticatedRequestContext authenticatedRequestContext) throws Exception;
    }

    /**
     * Finds the request's project session and hands it on with the request. A request without one gets 401, a
     * session whose user is not authorized for the project gets 403.
     */
    public static class AuthenticatedRouteHandlerWrapper implements RouteHandler {

        private final AuthenticatedRouteHandler delegate;

        public AuthenticatedRouteHandlerWrapper(@Nonnull AuthenticatedRouteHandler delegate) {
            // A null delegate fails here, at construction.
            this.delegate = Objects.requireNonNull(delegate, "handler cannot be null");
        }

        @Override
        public Object handle(RequestContext req, HttpServletResponse res) throws Exception {
            // Looks the session up again, since the access control check passes nothing on; a
            // session missing by now gets 401.
            Optional<InternalSession> session = findProjectSession(req);
            if (session.isEmpty()) {
                res.sendError(401, "No session");
                return null;
            }
            // A session that exists but whose web auth status is not authorized gets 403.
            if (!session.get().getWebAuthStatus().isAuthorized()) {
                res.sendError(403, "Forbidden");
                return null;
            }
            // The handler receives the request, the response and the checked session together.
            return delegate.handle(new AuthenticatedRequestContext(req, res, session.get()));
        }
    }

    // endregion
}

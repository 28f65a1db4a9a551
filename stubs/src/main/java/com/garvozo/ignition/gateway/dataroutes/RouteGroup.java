// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.RouteGroup (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The routes a module mounts under its data path. Records each mounted route and dispatches requests to them.
 */
public class RouteGroup {

    private final List<Route> routes = Collections.synchronizedList(new ArrayList<>());

    public RouteMounter newRoute(String path) {
        return new RouteMounter(path);
    }

    public List<Route> getRoutes() {
        return List.copyOf(routes);
    }

    /**
     * Runs the first mounted route that matches the request's method and path (relative to the group).
     *
     * @return false when no route matches
     */
    public boolean dispatch(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        for (Route route : getRoutes()) {
            Map<String, String> params = route.match(request.getMethod(), path);
            if (params == null) {
                continue;
            }
            RequestContext context = new RequestContext(request, params);
            if (route.accessControl != null && !route.accessControl.canAccess(context)) {
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
                return true;
            }
            if (route.type != null) {
                response.setContentType(route.type);
            }
            if (route.nocache) {
                response.setHeader("Cache-Control", "no-cache, no-store");
            }
            Object result;
            try {
                result = route.handler.handle(context, response);
            } catch (Exception e) {
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                }
                return true;
            }
            if (result != null && !response.isCommitted()) {
                response.getWriter().write(result.toString());
            }
            return true;
        }
        return false;
    }

    public static class Route {
        private final String path;
        private final String[] segments;
        private String type;
        private List<String> acceptedTypes = List.of();
        private HttpMethod method = HttpMethod.GET;
        private AccessControlStrategy accessControl;
        private boolean nocache;
        private RouteHandler handler;

        Route(String path) {
            this.path = path;
            this.segments = split(path);
        }

        /** Path parameters when the method and path match, else null. A trailing "*" matches the rest. */
        Map<String, String> match(String requestMethod, String requestPath) {
            if (!method.name().equalsIgnoreCase(requestMethod)) {
                return null;
            }
            String[] parts = split(requestPath);
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                if (segment.equals("*")) {
                    return params;
                }
                if (i >= parts.length) {
                    return null;
                }
                String part = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
                if (segment.startsWith(":")) {
                    params.put(segment.substring(1), part);
                } else if (!segment.equals(part)) {
                    return null;
                }
            }
            return parts.length == segments.length ? params : null;
        }

        private static String[] split(String path) {
            String trimmed = path.replaceAll("^/+|/+$", "");
            return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
        }
    }

    public class RouteMounter {
        private final Route route;

        RouteMounter(String path) {
            this.route = new Route(path);
        }

        public RouteMounter type(String mimeType) {
            route.type = mimeType;
            return this;
        }

        public RouteMounter acceptedTypes(String... mimeTypes) {
            route.acceptedTypes = List.of(mimeTypes);
            return this;
        }

        public RouteMounter method(HttpMethod method) {
            route.method = method;
            return this;
        }

        public RouteMounter accessControl(AccessControlStrategy accessControl) {
            route.accessControl = accessControl;
            return this;
        }

        public RouteMounter restrict(WicketAccessControl accessControl) {
            return accessControl(accessControl);
        }

        public RouteMounter nocache() {
            route.nocache = true;
            return this;
        }

        public RouteMounter handler(RouteHandler handler) {
            route.handler = handler;
            return this;
        }

        public void mount() {
            routes.add(route);
        }
    }
}

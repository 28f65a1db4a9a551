// Stand-in for the host platform's com.garvozo.ignition.gateway.web.WebResourceManager (not in the repository).
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionIdListener;

/**
 * The gateway's web server as modules see it: servlets by name, the web interface application, and the HTTP
 * sessions of browsers.
 */
public class WebResourceManager {

    private final IgnitionWebApp webApplication;
    private final Map<String, Class<? extends HttpServlet>> servlets = new ConcurrentHashMap<>();
    private final Map<String, HttpSession> httpSessions = new ConcurrentHashMap<>();
    private final List<HttpSessionIdListener> sessionIdListeners = new CopyOnWriteArrayList<>();

    public WebResourceManager(GatewayContext context) {
        this.webApplication = new IgnitionWebApp(context);
    }

    /** Serves the servlet under /system/{name}. */
    public void addServlet(String name, Class<? extends HttpServlet> servletClass) {
        servlets.put(name, servletClass);
    }

    public void removeServlet(String name) {
        servlets.remove(name);
    }

    public Map<String, Class<? extends HttpServlet>> getServlets() {
        return Map.copyOf(servlets);
    }

    public IgnitionWebApp getWebApplication() {
        return webApplication;
    }

    public Optional<HttpSession> getHttpSession(String id) {
        return Optional.ofNullable(id).map(httpSessions::get);
    }

    public void addHttpSessionIdListener(HttpSessionIdListener listener) {
        sessionIdListeners.add(listener);
    }

    public void removeHttpSessionIdListener(HttpSessionIdListener listener) {
        sessionIdListeners.remove(listener);
    }
}

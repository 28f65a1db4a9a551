// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.RouteHandler (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

import javax.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext req, HttpServletResponse res) throws Exception;
}

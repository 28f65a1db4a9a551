// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.RequestContext (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One request to a mounted route, with the values of the route's ":name" path segments.
 */
public class RequestContext {

    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(HttpServletRequest request, Map<String, String> pathParameters) {
        this.request = request;
        this.pathParameters = pathParameters;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A path parameter of the route, else the request's query or form parameter. */
    public String getParameter(String name) {
        String value = pathParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }
}

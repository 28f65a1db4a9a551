// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

/**
 * Decides whether a request may reach a route's handler.
 */
@FunctionalInterface
public interface AccessControlStrategy {
    boolean canAccess(RequestContext req);
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.model.GatewayContextDecorator (not in the repository).
package com.garvozo.ignition.gateway.model;

/**
 * A context that hands out the services of another; subclasses override the getters they change.
 */
public class GatewayContextDecorator extends GatewayContext {

    public GatewayContextDecorator(GatewayContext delegate) {
        super(delegate);
    }
}

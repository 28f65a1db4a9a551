// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb (not in the repository).
package com.garvozo.ignition.gateway.web.components.breadcrumb;

import com.garvozo.ignition.gateway.web.pages.NavLocation;

import org.apache.wicket.markup.html.basic.Label;

/**
 * The trail of the page's place in the gateway web interface: the model's links, joined.
 */
public class GatewayBreadCrumb extends Label {

    private final GatewayBreadCrumbModel model;

    public GatewayBreadCrumb(NavLocation location, GatewayBreadCrumbModel model, boolean showHome) {
        super("breadcrumb", () -> String.join(" / ", model.getLinks()));
        this.model = model;
    }
}

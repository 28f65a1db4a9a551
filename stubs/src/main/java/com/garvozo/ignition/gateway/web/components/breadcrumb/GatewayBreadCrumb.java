// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb (not in the repository).
package com.garvozo.ignition.gateway.web.components.breadcrumb;

import com.garvozo.ignition.gateway.web.pages.NavLocation;

import org.apache.wicket.markup.html.WebMarkupContainer;

public class GatewayBreadCrumb extends WebMarkupContainer {

    private final GatewayBreadCrumbModel model;

    public GatewayBreadCrumb(NavLocation location, GatewayBreadCrumbModel model, boolean showHome) {
        super("breadcrumb");
        this.model = model;
    }

    public GatewayBreadCrumbModel getCrumbModel() {
        return model;
    }
}

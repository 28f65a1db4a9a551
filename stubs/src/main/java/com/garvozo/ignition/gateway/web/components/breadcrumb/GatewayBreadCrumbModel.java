// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel (not in the repository).
package com.garvozo.ignition.gateway.web.components.breadcrumb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GatewayBreadCrumbModel implements Serializable {

    private final List<String> links = new ArrayList<>();

    public void addLink(String title) {
        links.add(title);
    }

    public List<String> getLinks() {
        return links;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb (not in the repository).
package com.garvozo.ignition.gateway.web.components.breadcrumb;

public class GatewayBreadCrumb {
}

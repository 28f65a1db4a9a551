/*
 * Builds an authenticated gateway page that mounts a React launcher script into a container, with
 * a trial bar and a breadcrumb holding one link, all placed under the Home navigation location.
 * Who may open it is not set here: the required permissions are the home page permissions, read
 * from the running application's system properties each time they are asked for.
 */
package com.garvozo.perspective.gateway.web;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.TrialBar;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumb;
import com.garvozo.ignition.gateway.web.components.breadcrumb.GatewayBreadCrumbModel;
import com.garvozo.ignition.gateway.web.components.react.ReactComponent;
import com.garvozo.ignition.gateway.web.pages.AuthenticatedPage;
import com.garvozo.ignition.gateway.web.pages.NavLocation;

import org.apache.wicket.Application;

public class PerspectiveLauncherPage extends AuthenticatedPage {


    public PerspectiveLauncherPage() {
        GatewayBreadCrumbModel crumbModel = new GatewayBreadCrumbModel();
        crumbModel.addLink("Perspective Session Launcher");

        add(new TrialBar("demo", NavLocation.Home));
        add(new GatewayBreadCrumb(NavLocation.Home, crumbModel, false));
        // The id "react-container" must match an element in the page markup, as every Wicket
        // component id must, while the script path and the module name together say what the
        // component loads.
        add(new ReactComponent("react-container",
            "/res/perspective/js/perspectivelauncher/perspectivelauncher.js",
            "perspectivelauncher"));
    }

    @Override
    protected NavLocation getNavLocation() {
        return NavLocation.Home;
    }

    @Override
    protected PermissionsConfig getRequiredPermissions() {
        // The context is reached through the current Wicket application, so this works only while
        // a request or thread is bound to that application.
        GatewayContext gatewayContext = ((IgnitionWebApp) Application.get()).getContext();
        SystemPropertiesRecord systemPropertiesRecord = gatewayContext.getSystemProperties();
        return systemPropertiesRecord.getHomePagePermissions();
    }
}

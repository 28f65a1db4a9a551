/*
 * Serves the gateway's co-branding settings over data routes. mount registers a GET route that
 * needs read permission and returns the current settings as JSON, and a POST route that needs
 * write permission and whose handler always throws UnsupportedOperationException. Each GET reads
 * the co-branding manager's current resource, so this class keeps no copy of the settings. The
 * handlers are reached only after mount has registered them on a RouteGroup.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cobranding.CoBrandingResource;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class ConfigRoutes {

    public static final LoggerEx log = LoggerEx.newBuilder().build("gateway.CoBrandingRoutes");

    public void mount(@NonNull RouteGroup routes) {

        // The handler's returned JsonObject becomes the response body, which is declared as JSON.
        routes.newRoute("/co-branding/config")
            .method(HttpMethod.GET)
            .type("application/json")
            .handler(this::getConfigJson)
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        // The route is still registered with write permission, so a POST gets past the permission
        // check and then fails in the handler.
        routes.newRoute("/co-branding/save")
            .method(HttpMethod.POST)
            .handler(this::saveConfig)
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();
    }

    /**
     * Builds a new object on every call. Colors and logo type go through Objects.toString with a
     * null default, so an unset value is added as null instead of the text "null".
     */
    public JsonObject getConfigJson(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        JsonObject config = new JsonObject();
        CoBrandingResource coBrandingRecord = IgnitionGateway.get().getCoBrandingManager().getResource();
        config.addProperty("enabled", coBrandingRecord.enabled());
        config.addProperty("backgroundColor", Objects.toString(coBrandingRecord.getBackgroundBrandColor(), null));
        config.addProperty("textColor", Objects.toString(coBrandingRecord.getTextBrandColor(), null));
        config.addProperty("buttonColor", Objects.toString(coBrandingRecord.getButtonBrandColor(), null));
        config.addProperty("buttonTextColor", Objects.toString(coBrandingRecord.getButtonTextColor(), null));
        config.addProperty("logoFileName", coBrandingRecord.logoName());
        config.addProperty("logoFileType", Objects.toString(coBrandingRecord.getLogoType(), null));
        config.addProperty("faviconFileName", coBrandingRecord.faviconName());
        config.addProperty("appIconFileName", coBrandingRecord.appIconName());
        return config;
    }

    /**
     * The signature matches the route handler shape, so mount can register this method even though
     * it never returns.
     */
    private Object saveConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        // Points callers to the resource API that replaces this route.
        throw new UnsupportedOperationException("No longer supported, see /data/api/v1/resources/ignition/cobranding");
    }
}

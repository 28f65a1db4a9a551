// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.WicketAccessControl (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Restricts a route to users allowed into a section of the gateway web interface. The stand-in host's web sign-in
 * is HTTP basic with the gateway user and password from the system properties {@code gateway.user} and
 * {@code gateway.password} (defaults {@code admin} and {@code password}); that user may enter every section.
 */
public class WicketAccessControl implements AccessControlStrategy {

    public static final WicketAccessControl STATUS_SECTION = new WicketAccessControl("status");
    public static final WicketAccessControl CONFIG_SECTION = new WicketAccessControl("config");

    private final String section;

    private WicketAccessControl(String section) {
        this.section = section;
    }

    public static WicketAccessControl activeRoute(WicketAccessControl section) {
        return new WicketAccessControl(section.section + ":active");
    }

    @Override
    public boolean canAccess(RequestContext req) {
        return isSignedIn(req.getRequest());
    }

    /** True when the request's HTTP basic credentials are the gateway user's and password. */
    public static boolean isSignedIn(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return credentials.equals(System.getProperty("gateway.user", "admin") + ":"
            + System.getProperty("gateway.password", "password"));
    }
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.dataroutes.WicketAccessControl (not in the repository).
package com.garvozo.ignition.gateway.dataroutes;

/**
 * Restricts a route to users allowed into a section of the gateway web interface; the stand-in host has no
 * web interface sign-in, so nobody is.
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
        return false;
    }
}

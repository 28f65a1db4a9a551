/*
 * Project-wide Perspective settings as plain public fields, each starting at a default taken from
 * the constants above them, plus the resource type that identifies them.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.project.resource.ResourceType;

public class PerspectiveProjectProps {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "general-properties");

    /**
     * Carries a literal {timeLeft} token; nothing in this class fills it in.
     */
    public static final String DEFAULT_MESSAGE = "This project has been changed. Please save your work, this session will automatically update in {timeLeft} seconds.";

    public static final int DEFAULT_TIMEOUT = 30;

    public static final String DEFAULT_LOCALE = "Browser";

    public static final String TIMEZONE_GATEWAY = "Gateway Timezone";
    public static final String TIMEZONE_CLIENT = "Client Timezone";
    /**
     * Defaults to the gateway choice by pointing at the same string constant.
     */
    public static final String DEFAULT_TIMEZONE = TIMEZONE_GATEWAY;

    public static final int DESKTOP_PAGE_TIMEOUT_SECONDS = 60;

    public static final int MOBILE_PAGE_TIMEOUT_SECONDS = 600;

    public static final String DEFAULT_SESSION_CLOSED_MESSAGE =
        "This Perspective session has been closed.";

    public static final String DEFAULT_PAGE_CLOSED_MESSAGE =
        "This Perspective page has been closed.";

    public static final String DEFAULT_LOGGED_OUT_MESSAGE =
        "You are now logged out of your Perspective session." +
            " If you are on a shared device, it is recommended to log out of all other sessions" +
            " before walking away.";

    public static final boolean HIDE_FROM_LAUNCH_LISTINGS_DEFAULT = false;

    public enum UpdateMode {
        Instant,
        Notify
    }

    /**
     * Fields below start at their matching defaults, so a new instance already holds a complete
     * default configuration.
     */
    public UpdateMode updateMode = UpdateMode.Instant;
    public String updateMessage = DEFAULT_MESSAGE;
    public int updateTimeout = DEFAULT_TIMEOUT;
    public String locale = DEFAULT_LOCALE;

    /**
     * Has no default and stays null unless set.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public String idp;

    public String timezone = DEFAULT_TIMEZONE;

    /**
     * Desktop and mobile page timeouts are separate values, 60 and 600 by default.
     */
    public int desktopPageTimeoutSeconds = DESKTOP_PAGE_TIMEOUT_SECONDS;
    public int mobilePageTimeoutSeconds = MOBILE_PAGE_TIMEOUT_SECONDS;
    
    public boolean hideFromLaunchListings = HIDE_FROM_LAUNCH_LISTINGS_DEFAULT;
    
    /**
     * Empty by default rather than null.
     */
    public String thumbnailPath = "";

    public String sessionClosedMessage = DEFAULT_SESSION_CLOSED_MESSAGE;

    public String pageClosedMessage = DEFAULT_PAGE_CLOSED_MESSAGE;

    public String loggedOutMessage = DEFAULT_LOGGED_OUT_MESSAGE;
}

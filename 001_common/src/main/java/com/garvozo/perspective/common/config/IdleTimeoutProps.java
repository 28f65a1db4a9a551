package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.project.resource.ResourceType;

public class IdleTimeoutProps {
    /**
     * Resource type under which these settings are stored in a project.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "inactivity-properties");

    public static final boolean ENABLE_INACTIVITY_TIMEOUT_DEFAULT = false;
    public static final int DEFAULT_INACTIVITY_MINUTES = 15;
    public static final int TIMEOUT_ABORT_COUNTDOWN_DEFAULT = 10;
    /**
     * {seconds} is a placeholder in the message text; keep it when editing defaults.
     */
    public static final String DEFAULT_LOGOUT_MESSAGE = "You will be logged out due to inactivity in {seconds} seconds";
    public static final String DEFAULT_SESSION_CLOSE_MESSAGE = "Your session will be closed due to inactivity in {seconds} seconds";

    public final static InactivityTimeoutAction DEFAULT_TIMEOUT_ACTION = InactivityTimeoutAction.UserLogout;
    public static final boolean ENABLE_CUSTOM_LOGOUT = false;
    public static final String DEFAULT_LOGOUT_URL = "/";

    /**
     * A flag that determines if inactivity timeout feature is enabled
     */
    public boolean isIdleTimeoutEnabled = ENABLE_INACTIVITY_TIMEOUT_DEFAULT;

    /**
     * The number of minutes of inactive time before session timeout is signalled. Defaults to 15 minutes.
     */
    public int idleMinutes = DEFAULT_INACTIVITY_MINUTES;

    /**
     * The grace period (in seconds) of the countdown before the timeout action is taken. Defaults to 10.
     */
    public int gracePeriod = TIMEOUT_ABORT_COUNTDOWN_DEFAULT;

    /**
     * The message that is displayed to the user during the grace period countdown.
     */
    public String gracePeriodMessage = DEFAULT_LOGOUT_MESSAGE;

    /**
     * The action to take when a timeout is reached.  Can be either UserLogout or CloseSession.
     */
    public InactivityTimeoutAction timeoutAction = DEFAULT_TIMEOUT_ACTION;

    /**
     * The url to redirect the user to after they log out.
     */
    public String logoutUrl = DEFAULT_LOGOUT_URL;

    /**
     * Off by default, so logoutUrl defaults to "/".
     */
    public boolean isCustomLogout = ENABLE_CUSTOM_LOGOUT;

    public enum InactivityTimeoutAction {UserLogout, CloseSession}
}

// Stand-in for the host platform's com.garvozo.ignition.gateway.script.GatewaySystemUtilities (not in the repository).
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Locale;

public class GatewaySystemUtilities {

    /** The locale of the user that the code on this thread runs for. */
    public static final ThreadLocal<Locale> LOCAL_LOCALE = new ThreadLocal<>();

    /** The gateway context of the code running on this thread. */
    public static final ThreadLocal<GatewayContext> WRAPPED_CONTEXT = new ThreadLocal<>();
}

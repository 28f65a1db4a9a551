/*
 * Module-wide services for gateway code: executors and scheduler, binding, action and component
 * registries, caches, theme, icon and font managers, a shared Gson, a session monitor and metrics.
 * The static get reaches the instance through the GatewayHook of a GatewayContext.
 */
package com.garvozo.perspective.gateway.api;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.binding.ValueCache;
import com.garvozo.perspective.gateway.session.PerspectiveSessionMonitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface PerspectiveContext {

    GatewayContext getGatewayContext();

    ExecutorService getExecutorService();

    ScheduledExecutorService getScheduler();

    BindingRegistry getBindingRegistry();

    ActionRegistry getActionRegistry();

    PerspectiveProjectCache getProjectCache();

    EventBus getEventBus();

    ThemeManager getThemeManager();

    IconManager getIconManager();

    FontManager getFontManager();

    Gson getSharedGson();

    /**
     * @return the configured session timeout period in milliseconds
     */
    default long getSessionTimeout() {
        // Read from the system property perspective.session-timeout on every call, defaulting to
        // 15000 ms, which is 15 seconds. A change to the property takes effect on the next call,
        // and a non-numeric value throws NumberFormatException.
        return Long.parseLong(System.getProperty("perspective.session-timeout", "15000"));
    }

    FormSubmissionManager getFormSubmissionManager();

    PerspectiveSessionMonitor getSessionMonitor();

    CompiledScriptCache getScriptCache();

    ComponentRegistry getComponentRegistry();

    FetchableCache getFetchableCache();

    ValueCache getValueCache();

    ComponentModelDelegateRegistry getComponentModelDelegateRegistry();

    Timer getScriptTimer();

    Timer getExpressionTimer();

    Meter getPropertyChangeMeter();

    /**
     * Looks up the context that the module's GatewayHook holds for this gateway.
     */
    static PerspectiveContext get(GatewayContext context) {
        return GatewayHook.get(context).getContext();
    }

}

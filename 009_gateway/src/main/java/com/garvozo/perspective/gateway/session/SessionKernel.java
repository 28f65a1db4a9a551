/*
 * Contract for the core of a Perspective session: its identity and project, JSON handling, a task
 * queue, logging, events, startup and shutdown, activity timing, stats and one-time tokens.
 * getGson defaults to the session collection's instance.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.ExecutionQueue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.EventManager;

import java.util.Optional;
import java.util.UUID;

public interface SessionKernel {

    PerspectiveSessionCollection getSessionCollection();

    String getProjectName();

    default Gson getGson() {
        return getSessionCollection().getGson();
    }

    ExecutionQueue queue();

    LoggerEx getLogger();

    @Deprecated
    EventBus getEventBus();

    EventManager getEventManager();

    UUID getSessionId();

    void startup();

    void shutdown();

    /**
     * SessionKernelWrapper subtracts both times from System.nanoTime(), so they must be
     * System.nanoTime() readings.
     */
    long getStartupTime();

    long getLastMessageTime();

    SessionStats getSessionStats();

    /**
     * Signal that the session is still alive.
     */
    void touch();

    String createToken(String type, JsonElement data);

    Optional<JsonElement> claimToken(String type, String token);
}

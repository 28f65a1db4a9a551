/*
 * Gives scripts play, pause and replay controls for an audio component: each call fires a
 * component event of the same name with an empty JSON payload, leaving playback to the client.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ScriptCallable;

public class AudioModelDelegate extends ComponentModelDelegate {
    public static final String ID = "ia.display.audio";

    public AudioModelDelegate(Component component) {
        super(component);
    }

    /**
     * No subscriptions or resources are held, so startup and shutdown have nothing to set up or
     * release.
     */
    @Override
    protected void onStartup() {
    }

    @Override
    protected void onShutdown() {
    }

    @ScriptCallable
    public void play() {
        fireEvent("play", new JsonObject());
    }

    @ScriptCallable
    public void pause() {
        fireEvent("pause", new JsonObject());
    }

    @ScriptCallable
    public void replay() {
        fireEvent("replay", new JsonObject());
    }
}

/*
 * Gives scripts a reload() method on a PDF viewer component, which passes a reload-pdf event with
 * an empty payload to the inherited fireEvent.
 */
package com.garvozo.perspective.gateway.components;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.ScriptCallable;

public class PdfViewerModelDelegate extends ComponentModelDelegate {

    public static final String ID = "ia.display.pdf-viewer";

    public PdfViewerModelDelegate(Component component) {
        super(component);
    }

    @ScriptCallable
    public void reload() {
        // The event carries no parameters, so an empty JSON object is the entire payload.
        fireEvent("reload-pdf", new JsonObject());
    }

    @Override
    protected void onStartup() {
        // no startup/shutdown necessary at this time
    }

    @Override
    protected void onShutdown() {
        // no startup/shutdown necessary at this time
    }
}

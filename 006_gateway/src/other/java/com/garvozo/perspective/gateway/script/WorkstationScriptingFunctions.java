/*
 * Script library mounted at system.perspective.workstation. Each function builds a JSON message
 * with a type and a config object and passes it, through operateOnPage with an empty argument map,
 * to be sent to a page on one handler name. exit sends "native/exitProject" with an empty config.
 * toWindowed and toKiosk share modeAction, which sends "workstation/mode" with the chosen mode.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.script.types.WorkstationModeType;

@SystemLibrary(
    mountPath = "system.perspective.workstation"
)
public class WorkstationScriptingFunctions extends AbstractScriptingFunctions {

    /**
     * Shared by every message this class sends; only the payload type tells the actions apart.
     */
    private static final String HANDLER = "script-workstation-action";

    private final PerspectiveContext context;

    public WorkstationScriptingFunctions(PerspectiveContext context) {
        this.context = context;
    }

    /**
     * Requests that the workstation client exit the running project.
     */
    @JythonElement(
        docBundlePrefix = "perspective.workstation.script"
    )
    public void exit() throws Exception {
        operateOnPage(PyArgumentMap.empty(), page -> {
            JsonObject payload = new JsonObject();
            payload.addProperty("type", "native/exitProject");
            // An empty config is still included, so exit messages have the same type-plus-config
            // shape as mode messages.
            payload.add("config", new JsonObject());
            page.send(HANDLER, payload);
        });
    }

    /**
     * Requests that the workstation client switch to windowed mode.
     */
    @JythonElement(
        docBundlePrefix = "perspective.workstation.script"
    )
    public void toWindowed() throws Exception {
        modeAction(WorkstationModeType.WINDOWED);
    }

    /**
     * Requests that the workstation client switch to kiosk mode.
     */
    @JythonElement(
        docBundlePrefix = "perspective.workstation.script"
    )
    public void toKiosk() throws Exception {
        modeAction(WorkstationModeType.KIOSK);
    }

    private void modeAction(WorkstationModeType type) throws Exception {
        operateOnPage(PyArgumentMap.empty(), page -> {
            JsonObject config = new JsonObject();
            // The mode is sent as the enum's toString value.
            config.addProperty("mode", type.toString());

            JsonObject payload = new JsonObject();
            payload.addProperty("type", "workstation/mode");
            payload.add("config", config);

            page.send(HANDLER, payload);
        });
    }

    @Override
    protected PerspectiveContext getContext() {
        return context;
    }
}

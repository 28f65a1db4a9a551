/*
 * Provides script functions mounted at system.perspective.workstation that ask a Workstation
 * client to exit the project or to change its window mode. Each function builds a JSON payload
 * with a type and a config object and sends it to a page under one shared handler name. The page
 * comes from operateOnPage, which is given an empty argument map.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.script.types.WorkstationModeType;

@PythonBuiltinLib(mountPath = "system.perspective.workstation", scope = "G")
public class WorkstationScriptingFunctions extends AbstractScriptingFunctions {

    /**
     * Every payload from this class is sent under this one handler name and told apart only by its
     * "type" field.
     */
    private static final String HANDLER = "script-workstation-action";
    private final PerspectiveContext context;

    public WorkstationScriptingFunctions(PerspectiveContext context) {
        this.context = context;
    }

    @ScriptFunction(docBundlePrefix = "perspective.workstation.script")
    public void exit() throws Exception {
        operateOnPage(
            PyArgumentMap.empty(),
            page -> {
                // Sends {"type": "native/exitProject", "config": {}}; the config is an empty
                // object rather than absent.
                JsonObject payload = new JsonObject();
                payload.addProperty("type", "native/exitProject");
                payload.add("config", new JsonObject());

                page.send(HANDLER, payload);
            }
        );
    }

    @ScriptFunction(docBundlePrefix = "perspective.workstation.script")
    public void toWindowed() throws Exception {
        modeAction(WorkstationModeType.WINDOWED);
    }

    @ScriptFunction(docBundlePrefix = "perspective.workstation.script")
    public void toKiosk() throws Exception {
        modeAction(WorkstationModeType.KIOSK);
    }

    /**
     * Shared by toWindowed and toKiosk. For example, KIOSK sends {"type": "workstation/mode",
     * "config": {"mode": "KIOSK"}}, assuming toString yields the constant's name.
     */
    private void modeAction(WorkstationModeType type) throws Exception {
        operateOnPage(
            PyArgumentMap.empty(),
            page -> {
                JsonObject config = new JsonObject();
                config.addProperty("mode", type.toString());

                JsonObject payload = new JsonObject();
                payload.addProperty("type", "workstation/mode");
                payload.add("config", config);

                page.send(HANDLER, payload);
            }
        );
    }

    @Override
    protected PerspectiveContext getContext() {
        return context;
    }

}

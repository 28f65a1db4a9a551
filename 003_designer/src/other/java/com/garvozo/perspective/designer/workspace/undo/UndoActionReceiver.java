/*
 * Turns keyed JSON messages into entries on the designer's undo stack. receive first checks for a
 * one-shot intercept registered under the key by suppressNext or interceptNext and hands it the
 * JSON. Otherwise it looks up the factory registered for the key, parses the JSON into that
 * factory's info type with the Perspective-compatible Gson, and adds the created action to the
 * UndoManager singleton. Keys with neither an intercept nor a factory are ignored.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class UndoActionReceiver {
    private final ViewResourceEditor editor;
    private final Gson gson;
    private final Map<String, UndoActionFactory> factories = new HashMap<>();
    /**
     * Synchronized so each put and remove happens atomically; the factory map is written only in
     * the constructor.
     */
    private final Map<String, Consumer<String>> intercepts = Collections.synchronizedMap(new HashMap<>());

    public UndoActionReceiver(ViewResourceEditor editor) {
        this.editor = editor;
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();

        factories.put(UndoApplyDrawing.KEY, UndoApplyDrawing.FACTORY);
        factories.put("add-components", UndoAddComponents.FACTORY);
        factories.put("undo-convert-component-to-drawing", UndoConvertComponentToDrawing.FACTORY);
        factories.put("undo-convert-pipes-to-drawing", UndoConvertPipesToDrawing.FACTORY);
        factories.put("delete-components", UndoDeleteComponents.FACTORY);
        factories.put("undo-alter-propconfig", UndoPropConfigChange.FACTORY);
        factories.put("undo-alter-events", UndoEventConfigChange.FACTORY);
        factories.put("undo-alter-scripts", UndoScriptConfigChange.FACTORY);
        factories.put("undo-position", UndoPosition.FACTORY);
        factories.put("wrap-component", UndoWrapComponent.FACTORY);
        factories.put("undo-remove-property", UndoRemoveProperty.FACTORY);
        factories.put("undo-rename-property", UndoRenameProperty.FACTORY);
        factories.put("undo-write-property", UndoWriteProperty.FACTORY);
        factories.put("undo-reorder-children", UndoReorderChildren.FACTORY);
        factories.put("undo-replace", UndoReplace.FACTORY);
    }

    public ViewResourceEditor getEditor() {
        return editor;
    }

    /**
     * Registers a no-op intercept, so the next message for this key is consumed without creating
     * an undo action. A later call for the same key replaces the earlier intercept.
     */
    public void suppressNext(String key) {
        intercepts.put(key, s -> {});
    }

    public <T> void interceptNext(String key, Class<T> type, Consumer<T> consumer) {
        intercepts.put(key, json -> consumer.accept(gson.fromJson(json, type)));
    }

    @SuppressWarnings("unchecked")
    public <T> void receive(String key, String json) {
        // remove both fetches and clears the intercept, so it fires for one message only.
        Consumer<String> interceptor = intercepts.remove(key);

        if (interceptor != null) {
            interceptor.accept(json);
        } else {
            UndoActionFactory<T> factory = factories.get(key);
            if (factory != null) {
                T info = gson.fromJson(json, factory.getInfoType());
                UndoManager.UndoAction action = factory.createUndoAction(this, info);
                UndoManager.getInstance().add(action);
            }
        }
    }
}

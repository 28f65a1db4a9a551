/*
 * Turns edit notices from the browser side into designer undo entries. receive looks up a factory
 * by the notice key, parses the JSON into that factory's info type and adds the resulting action
 * to the UndoManager. Undo actions that replay an edit themselves first register a one-shot
 * intercept for the key they expect back. receive then either swallows that notice or passes its
 * data to the action, instead of recording a second entry.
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

/**
 * Generates UndoActions from the data received from Native Bridge Client Edits
 */
public class UndoActionReceiver {

    private final ViewResourceEditor editor;
    private final Gson gson;
    private final Map<String, UndoActionFactory> factories;
    /**
     * One-shot handlers keyed by notice key. Each is removed as it runs, so it applies only to the
     * next notice with that key.
     */
    private final Map<String, Consumer<String>> intercepts;

    public UndoActionReceiver(ViewResourceEditor editor) {
        factories = new HashMap<>();
        intercepts = Collections.synchronizedMap(new HashMap<>());
        this.editor = editor;
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();

        // Register each new UndoActionFactory HERE:
        factories.put(UndoAddComponents.KEY, UndoAddComponents.FACTORY);
        factories.put(UndoDeleteComponents.KEY, UndoDeleteComponents.FACTORY);
        factories.put("undo-alter-propconfig", UndoPropConfigChange.FACTORY);
        factories.put(UndoEventConfigChange.KEY, UndoEventConfigChange.FACTORY);
        factories.put("undo-alter-scripts", UndoScriptConfigChange.FACTORY);
        factories.put("undo-position", UndoPosition.FACTORY);
        factories.put("wrap-component", UndoWrapComponent.FACTORY);
        factories.put("undo-remove-property", UndoRemoveProperty.FACTORY);
        factories.put("undo-rename-property", UndoRenameProperty.FACTORY);
        factories.put("undo-write-property", UndoWriteProperty.FACTORY);
        factories.put("undo-reorder-children", UndoReorderChildren.FACTORY);
        factories.put(UndoReplace.KEY, UndoReplace.FACTORY);
        factories.put(UndoApplyDrawing.KEY, UndoApplyDrawing.FACTORY);
        factories.put(UndoConvertComponentToDrawing.KEY, UndoConvertComponentToDrawing.FACTORY);
        factories.put(UndoConvertPipesToDrawing.KEY, UndoConvertPipesToDrawing.FACTORY);
    }

    public ViewResourceEditor getEditor() {
        return editor;
    }

    /**
     * Registering a second intercept for the same key replaces the first, since the map keeps one
     * handler per key.
     */
    public void suppressNext(String key) {
        intercepts.put(key, s -> {});
    }

    public <T> void interceptNext(String key, Class<T> type, Consumer<T> consumer) {
        intercepts.put(key, json -> consumer.accept(gson.fromJson( json, type)));
    }

    public <T> void receive(String key, String json) {
        // Intercepts win over factories, so an intercepted notice never creates an undo entry. A
        // key with no intercept and no factory is ignored.
        Consumer<String> interceptor = intercepts.remove(key);
        if (interceptor != null) {
            interceptor.accept(json);
        }
        else {
            UndoActionFactory<T> factory = factories.get(key);
            if(factory != null) {
                T info = gson.fromJson(json, factory.getInfoType());
                UndoManager.UndoAction action = factory.createUndoAction(this, info);
                UndoManager.getInstance().add(action);
            }
        }
    }
}

/*
 * Routes keyed JSON messages either to a one-shot interceptor or to a factory that turns them into
 * undo actions registered with the UndoManager. The constructor fixes the key-to-factory table.
 * Undo actions call suppressNext or interceptNext just before they change the view through the
 * editor's bridge, so the next message with that key is dropped or updates the action rather than
 * being recorded as a duplicate. receive checks interceptors first and only then the factories.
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

    /**
     * Filled only in the constructor; a message whose key is not listed here is dropped by receive
     * without error.
     */
    private final Map<String, UndoActionFactory> factories = new HashMap<>();

    // one-shot handlers that take the next message for a key instead of creating an undo action
    private final Map<String, Consumer<String>> intercepts = Collections.synchronizedMap(new HashMap<>());

    public UndoActionReceiver(ViewResourceEditor editor) {
        this.editor = editor;
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();


        factories.put("add-components", UndoAddComponents.FACTORY);
        factories.put("delete-components", UndoDeleteComponents.FACTORY);

        factories.put("undo-alter-propconfig", UndoPropConfigChange.FACTORY);
        factories.put("undo-alter-events", UndoEventConfigChange.FACTORY);
        factories.put("undo-alter-scripts", UndoScriptConfigChange.FACTORY);
        factories.put("undo-position", UndoPosition.FACTORY);

        factories.put(UndoWrapComponent.KEY, UndoWrapComponent.FACTORY);

        factories.put("undo-remove-property", UndoRemoveProperty.FACTORY);
        factories.put("undo-rename-property", UndoRenameProperty.FACTORY);
        factories.put("undo-write-property", UndoWriteProperty.FACTORY);

        factories.put("undo-reorder-children", UndoReorderChildren.FACTORY);

        factories.put(UndoReplace.KEY, UndoReplace.FACTORY);
        factories.put(UndoConvertComponentToDrawing.KEY, UndoConvertComponentToDrawing.FACTORY);
        factories.put(UndoConvertPipesToDrawing.KEY, UndoConvertPipesToDrawing.FACTORY);
    }

    public ViewResourceEditor getEditor() {
        return editor;
    }

    /**
     * Installs a no-op interceptor, so the next message for key is consumed without creating an
     * undo action; it replaces any interceptor already waiting on that key.
     */
    public void suppressNext(String key) {
        intercepts.put(key, s -> {
        });
    }

    public <T> void interceptNext(String key, Class<T> type, Consumer<T> consumer) {
        // The JSON is decoded with the receiver's Gson into the given type only when the message
        // arrives, not when the interceptor is registered.
        intercepts.put(key, json -> consumer.accept(gson.fromJson(json, type)));
    }

    public <T> void receive(String key, String json) {
        // remove makes each interceptor fire at most once; the message after this one for the same
        // key goes to the factories again.
        Consumer<String> interceptor = intercepts.remove(key);
        if (interceptor != null) {
            interceptor.accept(json);
        } else {
            UndoActionFactory<T> factory = factories.get(key);
            if (factory != null) {
                // The factory supplies the class Gson decodes into, e.g. UndoReplaceInfo for an
                // undo-replace message, which the factory then wraps in a new UndoReplace.
                T info = gson.fromJson(json, factory.getInfoType());
                UndoManager.UndoAction action = factory.createUndoAction(this, info);
                // The action goes onto the UndoManager instance's stack, where its undo and
                // execute are later called.
                UndoManager.getInstance().add(action);
            }
        }
    }
}

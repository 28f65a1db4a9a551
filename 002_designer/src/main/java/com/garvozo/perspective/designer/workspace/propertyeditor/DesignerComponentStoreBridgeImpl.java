/*
 * Caches the props and designer state of one component store in the designer's embedded page and
 * forwards writes to that store. update, fed from deep-selection events, replaces both cached
 * objects and fires the change listeners; the getters return those objects. Writes are sent as
 * method calls on the JavaScript store object, with the value as a JSON string, and leave the
 * cached objects as they are.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.designer.api.DesignerComponentStoreBridge;
import com.garvozo.perspective.designer.workspace.JavascriptInvokeBackground;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionUpdateEvent;
import com.teamdev.jxbrowser.js.JsObject;

/**
 * The deep-selection editor's view of the selected component's store in the page: it keeps the
 * last props and designer state the page reported, and sends writes to the store.
 */
class DesignerComponentStoreBridgeImpl extends AbstractChangeable implements DesignerComponentStoreBridge {

    private static final LoggerEx log = LoggerEx.newBuilder().build("Perspective", "DesignerComponentStoreBridge");

    /**
     * Can be null, in which case writes are only logged at debug level and dropped.
     */
    private final JsObject store;
    /**
     * Both start empty and update replaces null with an empty object, so the getters never return
     * null.
     */
    private JsonObject props = new JsonObject();
    private JsonObject designerState = new JsonObject();

    DesignerComponentStoreBridgeImpl(JsObject store) {
        this.store = store;
    }

    /**
     * Takes the page's latest props and designer state and tells the listeners.
     */
    void update(DeepSelectionUpdateEvent event) {
        // Both objects are replaced before the listeners are told once.
        props = event.props != null ? event.props : new JsonObject();
        designerState = event.designerState != null ? event.designerState : new JsonObject();
        fireStateChanged();
    }

    @Override
    public JsonObject getProps() {
        return props;
    }

    @Override
    public JsonObject getDesignerState() {
        return designerState;
    }

    @Override
    public void updateDesignerState(JsonElement value) {
        invoke("updateDesignerState", ViewWorkspace.GSON.toJson(value));
    }

    @Override
    public void writeToProps(String key, JsonElement value) {
        invoke("writeToProps", key, ViewWorkspace.GSON.toJson(value));
    }

    private void invoke(String method, Object... args) {
        if (store == null) {
            log.debugf("No component store to call '%s' on", method);
            return;
        }
        // Runs without waiting; a failure is logged as a warning naming the method and is not
        // passed back to the caller.
        JavascriptInvokeBackground.invoke(store, method, args).exceptionally(t -> {
            log.warnf("Calling '%s' on the component store failed", method, t);
            return null;
        });
    }
}

/*
 * Bundles a DeepSelection with the browser-side JsObject for the designer component store, so both
 * reach event subscribers together; both fields are final and set once.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.perspective.designer.workspace.DeepSelection;
import com.teamdev.jxbrowser.js.JsObject;

public final class DeepSelectionChangeEvent {

    public final DeepSelection deepSelection;
    public final JsObject designerComponentStore;

    public DeepSelectionChangeEvent(DeepSelection deepSelection, JsObject designerComponentStore) {
        this.deepSelection = deepSelection;
        this.designerComponentStore = designerComponentStore;
    }
}

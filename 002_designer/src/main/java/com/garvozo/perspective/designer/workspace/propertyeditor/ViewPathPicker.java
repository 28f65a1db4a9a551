/*
 * Button that opens a view browser popup and writes the chosen view path into a document node. The
 * popup is built on the first click and reused afterwards.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.pageconfig.BrowseViewsPopup;
import com.jidesoft.swing.JideButton;

import java.util.function.Supplier;

public class ViewPathPicker extends JideButton {
    private final DocumentNode node;
    private final Supplier<BrowseViewsPopup> popup;

    ViewPathPicker(ViewWorkspace workspace, DocumentNode node) {
        super(JsonEditor.EXPANDED);

        setFocusable(false);

        setToolTipText("Browse Views...");

        this.node = node;
        // Guava's memoizing supplier builds the popup once, on first use, wired to this button's
        // callback.
        this.popup = Suppliers.memoize(() -> new BrowseViewsPopup(
            workspace,
            this::onViewChosen));

        Listen.toAction(this, this::togglePopup);
    }

    private void onViewChosen(String viewPath) {
        // The path is stored exactly as the popup reports it, with no prefix removed, unlike the
        // UDT picker.
        node.setValue(viewPath);
    }

    private void togglePopup() {
        popup.get().showPopup(this);
    }
}

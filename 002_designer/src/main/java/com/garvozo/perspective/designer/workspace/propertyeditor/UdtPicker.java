/*
 * Button that opens a UDT browser popup and writes the chosen UDT's path into a document node. The
 * popup is built on the first click and reused for later clicks.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.jidesoft.swing.JideButton;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class UdtPicker extends JideButton {
    private final DocumentNode node;
    private final Supplier<BrowseUdtsPopup> popup;

    UdtPicker(ViewWorkspace workspace, DocumentNode node) {
        super(JsonEditor.EXPANDED);

        setFocusable(false);

        setToolTipText("Browse UDTs...");

        this.node = node;
        // Guava's memoizing supplier waits until the first click to build the popup, then returns
        // that same instance every time.
        this.popup = Suppliers.memoize(() -> new BrowseUdtsPopup(
            workspace.getContext(),
            this::onUdtChosen));

        Listen.toAction(this, this::togglePopup);
    }

    private void onUdtChosen(TagPath udtPath) {
        // Strips a leading "_types_/" from the partial path, so "_types_/Motor" is stored as
        // "Motor"; other paths are stored unchanged.
        String path = StringUtils.removeStart(udtPath.toStringPartial(), "_types_/");
        node.setValue(path);
    }

    private void togglePopup() {
        popup.get().showPopup(this);
    }
}

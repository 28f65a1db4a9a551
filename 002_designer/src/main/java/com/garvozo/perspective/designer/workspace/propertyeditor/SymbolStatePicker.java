/*
 * A toolbar button that opens a popup listing symbol state names from a supplier; picking one
 * writes that name as a JSON string into the given document node. The popup is built by makePopup,
 * and each entry is a ChoiceAction bound to one name.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.client.util.gui.popup.PopupLocation;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public class SymbolStatePicker extends JideToolbarButton {
    private final transient DocumentNode node;
    private final transient Supplier<List<String>> symbolStateSupplier;

    public SymbolStatePicker(DocumentNode node, Supplier<List<String>> symbolStateSupplier) {
        super(JsonEditor.EXPANDED, null);

        setMargin(new Insets(3, 0, 3, 0));
        this.node = node;
        this.symbolStateSupplier = symbolStateSupplier;

        JPopupMenuHelper helper = new JPopupMenuHelper(this, this::makePopup);
        // Turning off memoizing should make the helper call makePopup on each opening, so the menu
        // shows the supplier's current list.
        helper.setMemoizePopup(false);
        helper.setLocation(PopupLocation.UnderneathRightAlign);
        helper.bind();
    }

    private JPopupMenu makePopup() {
        JPopupMenu menu = new JPopupMenu();
        // One item per supplied string, in supplier order; an empty list gives an empty menu and
        // duplicates give repeated items.
        symbolStateSupplier.get().forEach(c -> menu.add(new ChoiceAction(c)));
        return menu;
    }

    private class ChoiceAction extends AbstractAction {
        private final transient String choice;

        private ChoiceAction(String choice) {
            super(choice);
            this.choice = choice;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Replaces the node's value with the chosen name as a JSON string primitive.
            node.setValueJson(new JsonPrimitive(choice));
        }
    }
}

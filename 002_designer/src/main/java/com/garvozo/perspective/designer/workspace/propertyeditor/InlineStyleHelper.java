/*
 * Provides a popup button for editing a node's inline style object in a declaration-block editor,
 * writing each change straight back to the node. The popup reads the node into StyleDeclarations
 * and listens for new blocks on the editor model. Each new block is converted to JSON with
 * React-style keys and applied. OK only closes the popup because edits are already applied, while
 * Cancel first writes back the styles captured when the popup opened.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.collect.Streams;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.styles.KeyStyle;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.jidesoft.popup.JidePopup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class InlineStyleHelper extends AbstractJidePopupButton {

    private DocumentNode node;

    public InlineStyleHelper(DocumentNode node) {
        super(VectorIcons.get("styles-config"));
        setToolTipText("Modify Style");
        this.node = node;
    }

    @Override
    protected void initPopup(JidePopup popup) {
        InlineStyleHelper.EditorPopup panel = new InlineStyleHelper.EditorPopup();
        popup.setContentPane(panel);
        popup.setDefaultFocusComponent(panel.editor);
        // Pressing Enter in the popup triggers OK, because okButton is the root pane's default
        // button.
        popup.getRootPane().setDefaultButton(panel.okButton);
    }

    private class EditorPopup extends JPanel {
        private final DeclarationBlockEditor editor;
        private final StyleDeclarations originalStyles;
        private final JButton okButton;

        EditorPopup() {
            super(new MigLayout("ins 0"));

            // Captured once so that Cancel can restore the node to its state when the popup
            // opened.
            originalStyles = readStyles();
            editor = new DeclarationBlockEditor(originalStyles);
            // changeListener and the actions are field initialisers, which run before this
            // constructor body, so they are already set when they are used here.
            editor.getModel().addPropertyChangeListener("declarationBlock", changeListener);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
            buttonPanel.setBackground(DeclarationBlockEditor.BACKGROUND);
            buttonPanel.setBorder(new MatteBorder(1, 0, 0, 0, new Color(0xc6cacf)));

            okButton = new JButton(okAction);
            okButton.setDefaultCapable(true);
            buttonPanel.add(okButton);
            buttonPanel.add(new JButton(cancelAction));

            add(editor, "push, grow, wrap 0");
            add(buttonPanel, "pushx, growx");
            setPreferredSize(new Dimension(650, 600));
        }

        private final PropertyChangeListener changeListener = e -> writeStyles((StyleDeclarations) e.getNewValue());

        /**
         * Converts the declarations to a JSON object and compares key sets. With the same keys,
         * each existing child's value is updated in place; otherwise all children are replaced.
         * For example, changing color from red to blue updates one child, while adding margin
         * replaces the whole set. Duplicate keys raise IllegalStateException.
         */
        private void writeStyles(StyleDeclarations styles) {
            DocumentNode newNode = DocumentModel.fromGson(styles.asJsonObject(KeyStyle.REACT, true));

            Map<String, DocumentNode> existingChildren = Streams.stream(node.getChildren())
                .collect(
                    Collectors.toMap(
                        DocumentNode::getKeyAsString,
                        Function.identity(),
                        (u, v) -> { throw new IllegalStateException(String.format("Duplicate key %s", u)); },
                        LinkedHashMap::new
                    )
                );

            Map<String, DocumentNode> newChildren = Streams.stream(newNode.getChildren())
                .collect(
                    Collectors.toMap(
                        DocumentNode::getKeyAsString,
                        Function.identity(),
                        (u, v) -> { throw new IllegalStateException(String.format("Duplicate key %s", u)); },
                        LinkedHashMap::new
                    )
                );

            if (existingChildren.keySet().equals(newChildren.keySet())) {
                newChildren.entrySet().forEach(entry ->
                    node.findChild(entry.getKey()).ifPresent(childNode -> {
                        childNode.setValue(entry.getValue().getValue());
                    }));
            } else {
                node.replaceChildren(newChildren);
            }
        }

        private StyleDeclarations readStyles() {
            StyleDeclarations styles;
            // A node whose value is not an object opens the editor with no declarations.
            if (node.isObject()) {
                JsonObject object = node.toJson().getAsJsonObject();
                styles = new StyleDeclarations(object, KeyStyle.REACT);
            } else {
                styles = new StyleDeclarations();
            }
            return styles;
        }

        private Action okAction = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only closes the popup, since every change was already written as it was made.
                InlineStyleHelper.this.hidePopup();
            }
        };

        private Action cancelAction = new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writing the original styles back goes through the same compare-and-update path,
                // undoing every edit before the popup closes.
                writeStyles(originalStyles);
                hidePopup();
            }
        };
    }
}

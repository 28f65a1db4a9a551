/*
 * Edits a style attribute as free text in one JTextField. The field is the editor's component and
 * its text is the value, and each document change of the field fires the editor's state-changed
 * event.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import javax.swing.JTextField;

/**
 * Free-text editor for any attribute: the value is the field's text as typed.
 */
public class RawTextEditor extends StyleAttributeEditor {

    /**
     * This one field is what getComponent returns and what getValue reads, so edits in the UI are
     * the value.
     */
    private final JTextField field = new JTextField();

    public RawTextEditor(StyleAttribute attribute) {
        super(attribute);
        Listen.toDocumentChange(field, (String newText) -> fireStateChanged());
    }

    @Override
    public JTextField getComponent() {
        return field;
    }

    @Override
    public String getValue() {
        return field.getText();
    }

    @Override
    public void setValue(String value) {
        field.setText(value);
    }
}

/*
 * Edits an enum-valued style attribute as a checkbox: checked means the string form of trueValue,
 * and unchecked means an empty string. The item listener is the only writer of value, so value is
 * null until the selection first changes. setValue works by selecting or clearing the checkbox,
 * and the change is then reported through that listener.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import java.awt.Font;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CheckboxEditor<T extends Enum<T>> extends StyleAttributeEditor {

    private final JCheckBox checkBox;
    private T trueValue;
    private String value;

    public CheckboxEditor(StyleAttribute attribute, String text, T trueValue) {
        super(attribute);
        this.trueValue = trueValue;

        checkBox = new JCheckBox(text);
        checkBox.setFont(checkBox.getFont().deriveFont(Font.BOLD, 11f));
        checkBox.addItemListener(e -> {
            value = e.getStateChange() == ItemEvent.SELECTED ? optionToString(trueValue) : "";
            fireStateChanged();
        });
    }

    @Override
    public JComponent getComponent() {
        return checkBox;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        // Any value other than trueValue's string form, null included, clears the box; setSelected
        // fires the item listener only when the state actually changes.
        checkBox.setSelected(optionToString(trueValue).equals(value));
    }
}

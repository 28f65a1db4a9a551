/*
 * Edits an enum-valued attribute as a row of text toggle buttons, one per constant in declaration
 * order. Selecting a button calls setValue with its option string; setValue stores the value,
 * fires a state change, and re-syncs the buttons so only the matching one stays selected. A value
 * matching no option is kept as given, with every button left unselected.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class OptionRowEditor<T extends Enum<T>> extends StyleAttributeEditor {

    private final List<OptionButton> buttons;

    private final ButtonBar buttonBar;

    private String value = "";

    public OptionRowEditor(StyleAttribute attribute, Class<T> enumClass) {
        super(attribute);

        buttonBar = new ButtonBar();

        T[] enumConstants = enumClass.getEnumConstants();

        buttons = new ArrayList<>(enumConstants.length);

        for (T value : enumConstants) {
            OptionRowEditor<T>.OptionButton button = new OptionButton(value);
            buttons.add(button);

            // Acts only when its own button becomes selected, so buttons switched off by
            // updateOptionState don't overwrite the value.
            Listen.toStateChange(button, selected -> {
                if (selected) {
                    setValue(optionToString(value));
                }
            });

            buttonBar.add(button);
        }

        // Syncs the buttons with the initial empty value.
        updateOptionState();
    }

    @Override
    public JComponent getComponent() {
        return buttonBar;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        // Stored as given, null included; the Objects.equals check below tolerates null.
        this.value = value;
        // Listeners are notified before the buttons are re-synced.
        fireStateChanged();
        updateOptionState();
    }

    private void updateOptionState() {
        for (OptionButton button : buttons) {

            button.setSelected(Objects.equals(value, optionToString(button.option)));
        }
    }

    private class OptionButton extends JToggleButton {

        /**
         * The constant compared against the value in updateOptionState.
         */
        private final T option;

        OptionButton(T option) {
            super(OptionRowEditor.optionToString(option));
            this.option = option;
        }
    }
}

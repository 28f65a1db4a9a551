/*
 * Edits an enum-valued attribute as a bar of icon toggle buttons, one per option. The value is the
 * selected button's option string, or empty when none is selected. Every click goes through
 * setValue, which selects the matching button, deselects the others and fires a state change, so
 * exclusivity comes from setSelected rather than a button group. Clicking an already selected
 * button clears the value.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class OptionButtonBarEditor<T extends Enum<T>> extends StyleAttributeEditor {

    private final ButtonBar buttonBar = new ButtonBar();

    private final List<JToggleButton> group = new ArrayList<>();

    /**
     * Empty means no button is selected.
     */
    private String value = "";

    public OptionButtonBarEditor(StyleAttribute attribute, T[] options) {
        super(attribute);

        Arrays.stream(options).forEach(enumVal -> {
            // One string serves as icon key, tooltip and the action command that setSelected
            // matches against.
            String actionCommand = optionToString(enumVal);
            JToggleButton button = new JToggleButton(VectorIcons.get(actionCommand));
            button.setToolTipText(actionCommand);
            button.setActionCommand(actionCommand);
            button.addActionListener(e -> {
                // if the source of the event is the button click, reset the value to empty --
                // this has the result of programmatically deselecting clicked buttons that are
                // already selected
                if (e.getSource() == button && !button.isSelected()) {
                    setValue("");
                } else {
                    setValue(actionCommand);
                }
            });
            buttonBar.add(button);
            group.add(button);
        });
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
        // A value matching no button is stored as "", so setValue("foo") deselects all buttons and
        // yields "". The state change fires even when the value is unchanged.
        this.value = (setSelected(value)) ? value : "";
        fireStateChanged();
    }

    // returns true if a button matches the value
    private boolean setSelected(String value) {
        boolean found = false;
        // No early exit, so every other button is deselected as well.
        for (JToggleButton button : group) {
            boolean isEqual = button.getActionCommand().equals(value);
            if (isEqual) {
                found = true;
            }
            button.setSelected(isEqual);
        }
        return found;
    }
}

package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Dropdown over an enum's constants that keeps an unmatched raw value instead of dropping it.
 */
public class OptionDropdownEditor<T extends Enum<T>> extends StyleAttributeEditor {

    private final Class<T> enumClass;
    private final JComboBox<T> dropdown;
    // last raw value given to this editor
    private String value;

    public OptionDropdownEditor(StyleAttribute attribute, Class<T> enumClass) {
        super(attribute);
        this.enumClass = enumClass;
        dropdown = new JComboBox<>(enumClass.getEnumConstants());

        dropdown.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // value is null when nothing is selected
                if (value != null && value.getClass() == enumClass) {
                    setText(optionToString((Enum<?>) value));
                    // this method is where subclasses may override the label and icon.
                    prepareRenderer(this, (T) value, index, isSelected, cellHasFocus);
                }

                // A single renderer instance is reused for every cell, so each call must reset its
                // state through super first.
                return this;
            }
        });

        dropdown.setBackground(DeclarationBlockEditor.BACKGROUND);

        Listen.toStateChange(dropdown, b -> fireStateChanged());
    }

    /**
     * Hook for subclasses to customize renderer at runtime. By default, no op.
     *
     * @param renderer      The renderer that was prepared for use.
     * @param value         Value that is being displayed.
     * @param index         Index of the {@code value} if rendering from a list.
     * @param isSelected    Is selected in the list.
     * @param cellHasFocus  Has focus in the list.
     */
    protected void prepareRenderer(ComboListCellRenderer renderer, T value, int index, boolean isSelected,
                                   boolean cellHasFocus) {
    }

    @Override
    public JComponent getComponent() {
        return dropdown;
    }

    @Override
    public String getValue() {

        /*
            if an option is selected in the dropdown, use it
         */
        int selection = dropdown.getSelectedIndex();
        // Index -1 means the last setValue matched no constant; then the raw string set there is
        // returned, which can be null before any setValue.
        if (selection >= 0) {
            return optionToString((Enum<?>) dropdown.getSelectedItem());
        }

        // otherwise fall back to the stored raw value
        return this.value;
    }

    @Override
    public void setValue(String value) {

        // remember the raw string value
        this.value = value;

        // set the dropdown to the corresponding enum
        Optional<T> match = Arrays.stream(enumClass.getEnumConstants())
                .filter(e -> optionToString(e).equals(value)).findFirst();

        // set an index in the dropdown that we found in the value string
        if (match.isPresent()) {
            // Changing the selection fires the state listener, so listeners see the new value.
            dropdown.setSelectedItem(match.get());
        } else {
            // clear the selection if we can't find that option in our enum list
            dropdown.setSelectedIndex(-1);
        }
    }

}

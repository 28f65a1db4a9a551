/*
 * Edits a style attribute with an editable combo box that lists the given choices, so the user may
 * pick one or type free text. Choices may be Suggestion objects. Picking one swaps the combo's
 * selection for the suggestion's value string on a later turn of the event queue, and that second
 * selection is the one that reports a state change. getValue unwraps a Suggestion the same way in
 * case one is still selected.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;
import com.garvozo.perspective.designer.styles.attributes.Suggestion;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class EditableDropdownEditor<T> extends StyleAttributeEditor {

    private final JComboBox editor;

    public EditableDropdownEditor(StyleAttribute attribute, T[] choices) {
        this(attribute, Arrays.asList(choices));
    }

    public EditableDropdownEditor(StyleAttribute attribute, List<T> choices) {
        super(attribute);

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Choices keep their given order, and a duplicate choice is listed twice.
        choices.forEach(model::addElement);

        //noinspection unchecked
        editor = new JComboBox(model);
        editor.setEditable(true);

        editor.setRenderer(newListCellRenderer());

        editor.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                Object item = editor.getSelectedItem();

                // The deferred setSelectedItem fires a second SELECTED event with the plain value,
                // which takes the else branch and calls fireStateChanged, so picking one
                // suggestion reports a single change.
                if (item instanceof Suggestion) {
                    // replace the suggestion with its value once the current selection event is done
                    EventQueue.invokeLater(() -> editor.setSelectedItem(((Suggestion) item).getValue()));
                } else {
                    fireStateChanged();
                }
            }
        });
    }

    /**
     * Subclasses may override this to supply another renderer; the default is
     * ComboListCellRenderer, not the Renderer class below.
     */
    protected ListCellRenderer newListCellRenderer() {
        return new ComboListCellRenderer();
    }

    /**
     * Shows a Suggestion's shorthand in the list instead of its default text; other values render
     * as DefaultListCellRenderer renders them.
     */
    protected class Renderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof Suggestion) {
                Suggestion suggestion = (Suggestion) value;
                setText(suggestion.getShorthand());
            }

            return this;
        }
    }

    @Override
    public JComponent getComponent() {
        return editor;
    }

    @Override
    public String getValue() {
        // Returns null when nothing is selected and the value string when a Suggestion is
        // selected; typed text and plain choices come back through toString.
        Object item = editor.getSelectedItem();
        if (item instanceof Suggestion) {
            return ((Suggestion) item).getValue();
        } else {
            return item == null ? null : item.toString();
        }
    }

    @Override
    public void setValue(String value) {
        // Because the combo is editable, a value that is not in the list is still taken as the
        // selected item and shown as its text.
        editor.setSelectedItem(value);
    }
}

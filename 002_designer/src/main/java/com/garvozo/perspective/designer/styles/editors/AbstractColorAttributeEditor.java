/*
 * Keeps a hex text field and its popup color picker in step for a color style attribute. Typing in
 * the field reports a state change, then pushes the parsed color into the picker model and the
 * swatch. Choosing a color in the picker writes "#" plus its hex form into the field, paints the
 * swatch and reports a state change. Each direction detaches the other direction's listener while
 * it writes, so one edit never bounces back as a second update.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import java.awt.Color;

import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

abstract class AbstractColorAttributeEditor extends StyleAttributeEditor {
    final ColorPickerTextField field = new ColorPickerTextField();

    /**
     * Runs on each text edit: the state change is reported first, then the picker is synced from
     * the new text.
     */
    private final DocumentListener textListener = new CatchAllListener() {
        protected void onChange() {
            fireStateChanged();
            updateColorEditor();
        }
    };
    private final ChangeListener colorChangeListener = e -> {
        // Detached so the setText below does not run updateColorEditor, which would push the color
        // back into the picker model that triggered this call.
        field.getDocument().removeDocumentListener(textListener);

        Color selectedColor = field.getPickerModel().getSelectedColor();
        String hexString = TypeUtilities.colorToHex(selectedColor);

        field.setText("#" + hexString);

        //update ui of the preview panel and re-add the listener
        field.getColorPicker().setBackground(selectedColor);
        field.getDocument().addDocumentListener(textListener);

        // Fired here by hand because textListener was detached during setText and so did not
        // report the change.
        fireStateChanged();
    };

    AbstractColorAttributeEditor(final StyleAttribute attribute) {
        super(attribute);

        //Add the document listener to respond to text changes
        field.getDocument().addDocumentListener(textListener);
        //Add the change listener to respond to color changes
        field.getPickerModel().addChangeListener(colorChangeListener);
    }

    private void updateColorEditor() {
        String text = field.getText();
        try {
            Color color = TypeUtilities.toColor(text);

            DefaultColorSelectionModel pickerModel = field.getPickerModel();
            // Detached so setSelectedColor does not run colorChangeListener, which would rewrite
            // the text the user is typing.
            pickerModel.removeChangeListener(colorChangeListener);

            pickerModel.setSelectedColor(color);
            field.getColorPicker().setBackground(color);

            pickerModel.addChangeListener(colorChangeListener);
        } catch (ClassCastException ignored) {
            // Text that toColor rejects with ClassCastException leaves the picker model unchanged
            // and only resets the swatch to the editor's default background.
            field.getColorPicker().setBackground(DeclarationBlockEditor.BACKGROUND);
        }
    }
}

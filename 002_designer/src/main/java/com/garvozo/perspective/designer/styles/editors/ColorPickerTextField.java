/*
 * A text field holding a hex color, with a color swatch shown before the text. The swatch is bound
 * to a popup holding a ColorPickerPanel, and that panel shares the DefaultColorSelectionModel
 * returned by getPickerModel. Editors listen to that model and repaint the swatch through
 * getColorPicker, so this field itself never links its text to the color. All parts are built once
 * in the constructor.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.popup.CloseButtonWrapper;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;

import de.javasoft.textfield.JYTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.colorchooser.DefaultColorSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * A color picker field that uses a hex value as the data.
 */
public class ColorPickerTextField extends JYTextField {

    /**
     * The swatch panel; callers set its background to show the current color.
     */
    private JPanel colorPicker;
    private DefaultColorSelectionModel pickerModel;

    public ColorPickerTextField() {
        initPopup();
    }

    public DefaultColorSelectionModel getPickerModel() {
        return pickerModel;
    }

    public JPanel getColorPicker() {
        return colorPicker;
    }

    /**
     * The value is the field's text, a color such as "#ff0000".
     */
    void setValue(String value) {
        setText(value);
    }

    private void initPopup() {
        JPopupMenu pickerPopup = new JPopupMenu();
        colorPicker = new JPanel();
        colorPicker.setBackground(DeclarationBlockEditor.BACKGROUND);

        // Created before the panel, so the picker panel and callers of getPickerModel share one
        // model.
        pickerModel = new DefaultColorSelectionModel();

        ColorPickerPanel pickerPanel = new ColorPickerPanel(pickerModel);
        // Width is fixed at 250 pixels while the panel keeps its own preferred height.
        pickerPanel.setPreferredSize(new Dimension(250, pickerPanel.getPreferredSize().height));

        CloseButtonWrapper wrapper = new CloseButtonWrapper(
                pickerPanel,
                new Insets(5, 5, 5, 5),
                e -> pickerPopup.setVisible(false)
        );

        pickerPopup.setLayout(new BorderLayout());
        pickerPopup.add(wrapper, BorderLayout.CENTER);

        JPopupMenuHelper.bind(colorPicker, pickerPopup);

        //Add some padding on the right of the swatch, between the swatch and the text
        JPanel wrapper1 = new JPanel(new MigLayout("ins 0"));
        wrapper1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        colorPicker.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        // "w 24!" fixes the swatch at 24 pixels wide, and grow lets it fill the field's height.
        wrapper1.add(colorPicker, "w 24!, grow, push");
        wrapper1.setOpaque(false);

        // addLeadingComponent places the swatch wrapper before the text inside the field.
        addLeadingComponent(wrapper1);
    }
}

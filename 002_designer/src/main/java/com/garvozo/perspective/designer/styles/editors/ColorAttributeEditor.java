package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.perspective.common.config.styles.StyleAttribute;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A color style attribute editor for a cell in the declaration block editor.
 * This style editor has a {@link ColorPickerTextField} that lets you enter a color in hex format,
 * as well as a swatch for selecting colors from a color chooser popup.
 */
public class ColorAttributeEditor extends AbstractColorAttributeEditor {

    private final JPanel panel;

    /**
     * The field sits alone in a transparent panel with no insets, which lets it stretch across the
     * whole cell.
     */
    public ColorAttributeEditor(final StyleAttribute attribute) {
        super(attribute);

        panel = new JPanel(new MigLayout("ins 0, gapx 0"));
        panel.setOpaque(false);

        panel.add(field, "pushx, growx");
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        return field.getText();
    }

    @Override
    public void setValue(String value) {
        this.field.setText(value);
    }
}

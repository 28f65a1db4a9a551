// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel (not in the repository).
package com.garvozo.ignition.client.util.gui.color.picker;

import java.awt.BorderLayout;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;

/** A colour picker whose choice is the selected colour of the given model. */
public class ColorPickerPanel extends JPanel {
    private final JColorChooser chooser;

    public ColorPickerPanel(ColorSelectionModel model) {
        super(new BorderLayout());
        chooser = new JColorChooser(model);
        chooser.setPreviewPanel(new JPanel());
        add(chooser, BorderLayout.CENTER);
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.propertyeditor.frameworkprops.ImageChooserField (not in the repository).
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A field for the path of an image; each change of the path fires the "path" property. */
public class ImageChooserField extends JPanel {
    private final JTextField field = new JTextField();
    private String path = "";

    public ImageChooserField() {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });
    }

    private void changed() {
        String old = path;
        path = field.getText();
        firePropertyChange("path", old, path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        field.setText(path == null ? "" : path);
    }

    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text);
        field.setToolTipText(text);
    }
}

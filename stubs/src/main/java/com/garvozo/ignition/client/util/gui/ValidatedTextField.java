// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.ValidatedTextField (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A text field with a message under it while validate() rejects the text. */
public class ValidatedTextField extends JPanel {
    private final JTextField field;
    private final JLabel message = new JLabel();
    private boolean dataValid = true;
    private boolean onlyShowInvalid;

    public ValidatedTextField(JTextField field) {
        super(new BorderLayout());
        this.field = field;
        message.setForeground(Color.RED);
        message.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        add(field, BorderLayout.CENTER);
        add(message, BorderLayout.SOUTH);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                revalidateText();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                revalidateText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                revalidateText();
            }
        });
        // Checked once the subclass is built, as its validate() may read its own fields.
        EventQueue.invokeLater(this::revalidateText);
    }

    /** Returns an error message for the text, or null when it is valid. */
    protected String validate(String textValue) {
        return null;
    }

    private void revalidateText() {
        String error = validate(field.getText());
        boolean old = dataValid;
        dataValid = error == null;
        message.setText(error == null ? "" : error);
        message.setVisible(error != null || !onlyShowInvalid);
        firePropertyChange("dataValid", old, dataValid);
    }

    public JTextField getField() {
        return field;
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public void setOnlyShowInvalid(boolean onlyShowInvalid) {
        this.onlyShowInvalid = onlyShowInvalid;
        message.setVisible(!dataValid || !onlyShowInvalid);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
    }
}

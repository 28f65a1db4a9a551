// Stand-in for JIDE's com.jidesoft.grid.QuickFilterField (not in jide-oss).
package com.jidesoft.grid;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that applies a filter built from its text whenever the text changes.
 */
public class QuickFilterField extends JPanel {
    private final JTextField textField = new JTextField();
    private boolean wildcardEnabled;
    private String hintText;

    public QuickFilterField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter(getSearchingText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter(getSearchingText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public JTextField getTextField() {
        return textField;
    }

    public String getSearchingText() {
        return textField.getText();
    }

    public void setSearchingText(String text) {
        textField.setText(text);
    }

    public void setText(String text) {
        setSearchingText(text);
    }

    public String getText() {
        return getSearchingText();
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        this.wildcardEnabled = wildcardEnabled;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        // Shown only as a tooltip here; JIDE shows the hint inside the field while it is empty.
        textField.setToolTipText(hintText);
    }

    /**
     * Subclasses react to a new searching text here.
     */
    public void applyFilter(String text) {
    }

    /**
     * A filter that keeps values whose text contains the searching text (case-insensitive); with
     * wildcards enabled, '*' and '?' match any run of characters and any one character.
     */
    public Filter getFilter() {
        String text = getSearchingText() == null ? "" : getSearchingText();
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (wildcardEnabled && c == '*') {
                regex.append(".*");
            } else if (wildcardEnabled && c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern pattern = Pattern.compile(".*" + regex + ".*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return new AbstractFilter<Object>() {
            @Override
            public boolean isValueFiltered(Object value) {
                return value == null || !pattern.matcher(value.toString()).matches();
            }
        };
    }
}

/*
 * A text field validator that accepts input only when the whole text matches the given regex, and
 * otherwise reports the localized message for the error key.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;

import java.util.regex.Pattern;

import javax.swing.JTextField;

class RegexValidatedField extends ValidatedTextField {

    private final Pattern pattern;
    private final String errorKey;

    RegexValidatedField(String initial, Pattern pattern, String errorKey) {
        // Wraps a new eight-column field that starts with the initial text.
        this(new JTextField(initial, 8), pattern, errorKey);
    }

    RegexValidatedField(JTextField field, Pattern pattern, String errorKey) {
        super(field);
        this.pattern = pattern;
        this.errorKey = errorKey;
    }

    @Override
    protected String validate(String textValue) {
        // matches() requires the entire text to match, not just a substring.
        if (pattern.matcher(textValue).matches()) {
            return null;
        } else {
            return BundleUtil.i18n(errorKey);
        }
    }
}

package com.garvozo.perspective.designer.action;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a text field to a whole number that fits in a short (or to nothing, or a lone minus sign
 * while one is typed), since the popup position and size fields are read back as shorts. An edit
 * that would leave anything else is refused.
 */
class ShortDocumentFilter extends DocumentFilter {

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        // An insert is a replace of zero characters, so one check covers both.
        replace(fb, offset, 0, text, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        String current = fb.getDocument().getText(0, fb.getDocument().getLength());
        // Builds the text the edit would leave. A null text acts as deleting the replaced range.
        String result = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
        // Example: typing "8" after "3276" gives 32768, which is above the short maximum of 32767,
        // so the edit is refused.
        if (isShort(result)) {
            super.replace(fb, offset, length, text, attrs);
        }
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        String current = fb.getDocument().getText(0, fb.getDocument().getLength());
        // Deletes are checked too; for example, removing "1" from "-1" leaves "-", which is
        // allowed.
        String result = current.substring(0, offset) + current.substring(offset + length);
        if (isShort(result)) {
            super.remove(fb, offset, length);
        }
    }

    private static boolean isShort(String text) {
        // Empty and a lone minus are let through so the field can be cleared or a negative number
        // started.
        if (text.isEmpty() || text.equals("-")) {
            return true;
        }
        try {
            Short.parseShort(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

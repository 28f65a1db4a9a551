// Stand-in for JIDE's com.jidesoft.editor.CodeEditor (not in com.formdev:jide-oss).
package com.jidesoft.editor;

import javax.swing.JTextArea;

/** A plain-text code editing area. */
public class CodeEditor extends JTextArea {
    /** Replaces the selection (or inserts at the caret) with the text. */
    public void setSelectedText(String text) {
        replaceSelection(text);
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.util.TextlikeComponent (not in the repository).
package com.garvozo.ignition.designer.util;

import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;

import javax.swing.text.JTextComponent;

/** One face over the designer's text editors: the component shown, and the text area inside it. */
public class TextlikeComponent {
    private final Component component;
    private final JTextComponent text;

    private TextlikeComponent(Component component, JTextComponent text) {
        this.component = component;
        this.text = text;
    }

    public static TextlikeComponent of(CodeEditor editor) {
        return new TextlikeComponent(editor, editor);
    }

    public static TextlikeComponent of(PythonTextArea editor) {
        return new TextlikeComponent(editor, editor.getTextArea());
    }

    public Component getInternalComponent() {
        return component;
    }

    /** Inserts the text at the caret, replacing any selection. */
    public void setText(String value) {
        text.replaceSelection(value);
    }

    public void requestFocus() {
        text.requestFocusInWindow();
    }
}

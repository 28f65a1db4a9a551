// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.component.SingleLineExpressionEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.jidesoft.editor.CodeEditor;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** Edits an expression on one line; components added after the editor sit at its right. */
public class SingleLineExpressionEditor extends JPanel {
    private final FunctionFactory functionFactory;
    private final CodeEditor codeEditor = new CodeEditor();

    public SingleLineExpressionEditor(FunctionFactory functionFactory) {
        this.functionFactory = functionFactory;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        codeEditor.setRows(1);
        codeEditor.getDocument().putProperty("filterNewlines", Boolean.TRUE);
        add(codeEditor);
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/** An expression editor: a toolbar over the code area; the function factory names the functions it offers. */
public class ExpressionEditor extends JPanel {
    private final FunctionFactory functionFactory;
    private final CodeEditor codeEditor = new CodeEditor();
    private final JToolBar toolbar = new JToolBar();

    public ExpressionEditor(FunctionFactory functionFactory) {
        super(new BorderLayout());
        this.functionFactory = functionFactory;
        toolbar.setFloatable(false);
        add(toolbar, BorderLayout.NORTH);
        add(new JScrollPane(codeEditor), BorderLayout.CENTER);
    }

    public CodeEditor getCodeEditor() {
        return codeEditor;
    }

    public void addToolbarComponent(JComponent component) {
        toolbar.add(component);
    }

    public String getExpression() {
        return codeEditor.getText();
    }

    public void setExpression(String expression) {
        codeEditor.setText(expression);
        codeEditor.setCaretPosition(0);
    }
}

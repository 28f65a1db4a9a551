// Stand-in for the host platform's com.garvozo.ignition.designer.gui.tools.PythonTextArea (not in the repository).
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/** A Python code editor: a syntax-colouring text area in a scroll pane, with the script hints it offers. */
public class PythonTextArea extends JPanel {
    private final RSyntaxTextArea textArea = new RSyntaxTextArea();
    private Map<String, List<ScriptFunctionHint>> scriptHintMap = Map.of();

    public PythonTextArea() {
        super(new BorderLayout());
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
        textArea.setTabsEmulated(false);
        add(new RTextScrollPane(textArea), BorderLayout.CENTER);
    }

    public RSyntaxTextArea getTextArea() {
        return textArea;
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    public void setScriptHintMap(Map<String, List<ScriptFunctionHint>> scriptHintMap) {
        this.scriptHintMap = scriptHintMap == null ? Map.of() : scriptHintMap;
    }
}

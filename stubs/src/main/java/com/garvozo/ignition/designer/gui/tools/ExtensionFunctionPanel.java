// Stand-in for the host platform's com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel (not in the repository).
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.text.Document;

/**
 * Edits the body of one script function: a header showing the function's signature (from its
 * descriptor), a toolbar and the text of the user's script.
 */
public class ExtensionFunctionPanel extends JPanel {
    /** Marks an editor whose scripts run in the gateway (hints of gateway scope). */
    public static final String GATEWAY_HINTS = "gateway";

    public enum UIState {
        EXPANDED,
        COLLAPSED
    }

    private final String hintScope;
    private final JLabel signature = new JLabel();
    private final JToolBar toolbar = new JToolBar();
    private final PythonTextArea editor = new PythonTextArea();
    private UIState uiState = UIState.EXPANDED;
    private ExtensionFunctionDescriptor descriptor;

    public ExtensionFunctionPanel() {
        this(null);
    }

    public ExtensionFunctionPanel(String hintScope) {
        super(new BorderLayout());
        this.hintScope = hintScope;
        toolbar.setFloatable(false);
        JPanel north = new JPanel(new BorderLayout());
        north.add(signature, BorderLayout.CENTER);
        north.add(toolbar, BorderLayout.EAST);
        add(north, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
    }

    public void setDescriptor(ExtensionFunctionDescriptor descriptor) {
        this.descriptor = descriptor;
        signature.setText(descriptor == null ? "" : descriptor.buildDef().strip());
    }

    public void setUIState(UIState uiState) {
        this.uiState = uiState;
        signature.setVisible(uiState == UIState.EXPANDED);
    }

    /** The text of the function body. */
    public String getUserScript() {
        return editor.getText();
    }

    public void setUserScript(String script) {
        editor.setText(script);
        editor.getTextArea().setCaretPosition(0);
    }

    public Document getDocument() {
        return editor.getTextArea().getDocument();
    }

    public PythonTextArea getEditor() {
        return editor;
    }

    public JToolBar getToolbar() {
        return toolbar;
    }
}

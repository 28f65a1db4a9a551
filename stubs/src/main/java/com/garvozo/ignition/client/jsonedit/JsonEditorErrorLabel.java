// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.JsonEditorErrorLabel (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Shows how many validation errors the editor's document has, with the errors as tooltip; hidden
 * while there are none. Follows the editor's model as it is replaced.
 */
public class JsonEditorErrorLabel extends JLabel {
    private final JsonEditor editor;
    private DocumentModel model;
    private final PropertyChangeListener validationListener = e -> update();

    public JsonEditorErrorLabel(JsonEditor editor) {
        this.editor = editor;
        setForeground(new Color(0xC62828));
        editor.addPropertyChangeListener("model", e -> follow(editor.getModel()));
        follow(editor.getModel());
    }

    private void follow(DocumentModel newModel) {
        if (model != null) {
            model.removePropertyChangeListener("validation", validationListener);
        }
        model = newModel;
        if (model != null) {
            model.addPropertyChangeListener("validation", validationListener);
        }
        update();
    }

    private void update() {
        int count = model == null ? 0 : model.getValidationResults().getErrorCount();
        setVisible(count > 0);
        if (count == 0) {
            setText("");
            setToolTipText(null);
            return;
        }
        setText(count == 1 ? "1 error" : count + " errors");
        StringBuilder tip = new StringBuilder("<html>");
        for (Map.Entry<DocumentNode, List<String>> e : model.getValidationResults().getAllErrors().entrySet()) {
            for (String message : e.getValue()) {
                tip.append(escape(e.getKey().getPath().toString())).append(": ").append(escape(message)).append("<br>");
            }
        }
        setToolTipText(tip.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.ValueEditor (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor for a node's value: a text field for a value node (Enter or leaving the field writes it
 * to the node), a size label for an object or array, followed by the schema helper panel.
 * A node holding a string keeps its text as a string; other values are read as JSON literals
 * (numbers, true/false, null, objects, arrays), falling back to a string.
 */
public class ValueEditor extends JPanel {

    protected final DocumentNode node;
    protected final MouseListener popupListener;

    private final JTextField field;
    private final JLabel summary;
    private final PropertyChangeListener nodeListener = e -> {
        if (SwingUtilities.isEventDispatchThread()) {
            refresh();
        } else {
            SwingUtilities.invokeLater(this::refresh);
        }
    };
    private String shownText;

    public ValueEditor(DocumentNode node, MouseListener popupListener) {
        super(new BorderLayout());
        setOpaque(false);
        this.node = node;
        this.popupListener = popupListener;

        JComponent main;
        if (node.isObjectOrArray()) {
            field = null;
            summary = new JLabel();
            main = summary;
        } else {
            summary = null;
            field = new JTextField(12);
            field.addActionListener(e -> commit());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    commit();
                }
            });
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        refresh();
                    }
                }
            });
            DocumentModel model = node.getModel();
            field.setEditable(model == null || model.isValueEditable(node));
            main = field;
        }
        if (popupListener != null) {
            main.addMouseListener(popupListener);
        }
        add(main, BorderLayout.CENTER);
        refresh();
        node.addPropertyChangeListener(nodeListener);

        JPanel helpers = createSchemaHelperPanel();
        if (helpers != null) {
            add(helpers, BorderLayout.EAST);
        }
    }

    /** The panel beside the value, filled by addSchemaHelpers when the node has a schema. */
    protected JPanel createSchemaHelperPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setOpaque(false);
        node.findSchema().ifPresent(schema -> addSchemaHelpers(schema, panel));
        return panel;
    }

    /** Adds helpers for the schema; here a picker of the schema's "enum" values. */
    protected void addSchemaHelpers(JsonSchema schema, JPanel panel) {
        JsonElement values = schema.getNode().get("enum");
        if (values != null && values.isJsonArray() && values.getAsJsonArray().size() > 0) {
            Map<String, JsonElement> choices = new LinkedHashMap<>();
            for (JsonElement value : values.getAsJsonArray()) {
                choices.put(value.isJsonPrimitive() ? value.getAsString() : value.toString(), value);
            }
            panel.add(new ChoicePicker(node, CompletableFuture.completedFuture(choices)));
        }
    }

    /** The text shown for the node's value. */
    protected String getDisplayText() {
        if (node.isObject()) {
            return "{" + node.getChildCount() + "}";
        }
        if (node.isArray()) {
            return "[" + node.getChildCount() + "]";
        }
        Object value = node.getValue();
        return value instanceof String ? (String) value : node.toJson().toString();
    }

    /** Shows the node's current value, dropping any uncommitted text. */
    public void refresh() {
        String text = getDisplayText();
        shownText = text;
        if (field != null) {
            if (!Objects.equals(field.getText(), text)) {
                field.setText(text);
            }
        } else {
            summary.setText(text);
        }
    }

    /** Writes the typed text to the node, if it differs from what the node shows. */
    public void commit() {
        if (field == null || !field.isEditable()) {
            return;
        }
        String text = field.getText();
        if (text.equals(shownText)) {
            return;
        }
        if (node.getValue() instanceof String) {
            node.setValue(text);
            return;
        }
        JsonElement json = parse(text);
        if (json != null) {
            node.setValueJson(json);
        } else {
            node.setValue(text);
        }
    }

    private static JsonElement parse(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        char c = t.charAt(0);
        boolean literal = "true".equals(t) || "false".equals(t) || "null".equals(t)
            || c == '{' || c == '[' || c == '"' || c == '-' || Character.isDigit(c);
        if (!literal) {
            return null;
        }
        try {
            JsonElement json = JsonParser.parseString(t);
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() && c != '"') {
                return null;
            }
            return json;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Stops following the node; called when the row is discarded. */
    public void dispose() {
        node.removePropertyChangeListener(nodeListener);
    }
}

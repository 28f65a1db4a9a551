/*
 * Edits a binding whose output is a JSON structure with expressions as its leaf values.
 * ConfigPanel shows the structure in a JSON tree editor and gives every value row a button that
 * opens one shared expression popup. A wait-on-all checkbox sits in a separate options panel.
 * initialize must run before getConfig: it builds the editor's model from the stored "struct", or
 * else from the property's current value with its strings quoted as literals, and it hooks model
 * changes to the edit context. getConfig writes the tree and the checkbox back as "struct" and
 * "waitOnAll".
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.NodeEditor;
import com.garvozo.ignition.client.jsonedit.ValueEditor;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.common.config.constants.ExpressionStructureBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.workspace.propertyeditor.PerspectiveNodeEditor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class ExpressionStructureBindingDesignDelegate extends BindingDesignDelegate implements ExpressionStructureBindingConstants {

    /**
     * Registers the type id "expr-struct" with the resource bundle keys for its display name and
     * description.
     */
    ExpressionStructureBindingDesignDelegate() {
        super("expr-struct", "perspective.Binding.ExprStruct.Name", "perspective.Binding.ExprStruct.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("expressions");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ConfigPanel(context);    
    }

    private static class ConfigPanel extends BindingConfigPanel {
        private final JsonEditor editor;
        private final JPanel options;
        private final JCheckBox waitOnAll;
        private final ExpressionPopupEditor popup;

        /**
         * Starts as a no-op, so an accept before any row has opened the popup does nothing; each
         * button press retargets it to the node that opened the popup.
         */
        private Consumer<String> onExpressionAccepted = s -> {};

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);

            // All value rows share one popup. The lambda reads onExpressionAccepted when an
            // expression is accepted, not at construction, so the result reaches whichever node
            // last opened the popup.
            popup = new ExpressionPopupEditor(
                editContext,
                expr -> onExpressionAccepted.accept(expr)
            );

            // The tree starts as an empty object and is replaced by initialize through setModel.
            editor = new JsonEditor("{}", false) {
                @Override
                protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
                    return new PerspectiveNodeEditor(this, depth, parent, node) {
                        @Override
                        protected JComponent createValueEditor(DocumentNode node, MouseListener popupListener) {
                            return new ExpressionValueEditor(node, popupListener);
                        }
                    };
                }

                @Override
                protected Object newValueValue() {
                    // A newly added value is the quoted string "value", following the same quoting
                    // rule that quoteStrings applies to loaded strings.
                    return "\"value\"";
                }

                @Override
                protected boolean isToolbarVisible() {
                    return false;
                }
            };
            add(editor, "push, grow");

            waitOnAll = new JCheckBox(BundleUtil.i18n("perspective.Binding.ExprStruct.WaitOnAll"));
            waitOnAll.setToolTipText(BundleUtil.i18n("perspective.Binding.ExprStruct.WaitOnAll.Tooltip"));

            // The checkbox goes into its own panel, not this one; it reaches the screen only
            // through createOptionsPanel.
            options = new JPanel(new MigLayout("ins 0"));
            options.add(waitOnAll);
        }

        private class ExpressionValueEditor extends ValueEditor {
            ExpressionValueEditor(DocumentNode node, MouseListener popupTrigger) {
                super(node, popupTrigger);
            }

            @Override
            protected JPanel createSchemaHelperPanel() {
                Action expressionPopup = new AbstractAction("Expression", VectorIcons.get("expressions")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String expression = TypeUtilities.toString(node.getValue());
                        // The callback is bound before the popup is toggled, so an expression
                        // accepted in the popup is written straight into this row's node.
                        onExpressionAccepted = ExpressionValueEditor.this.node::setValue;
                        popup.togglePopup(ExpressionValueEditor.this, expression);
                    }
                };

                JPanel panel = super.createSchemaHelperPanel();
                panel.add(new IconButton(expressionPopup));

                return panel;
            }
        }

        @Override
        public Optional<JComponent> createOptionsPanel() {
            return Optional.of(options);
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            JsonObject defaultShape;
            // Only an object-valued current value seeds the shape; a null, primitive or array
            // value starts from an empty object.
            if (editContext.getCurrentValue() != null && editContext.getCurrentValue().isJsonObject())
                defaultShape = editContext.getCurrentValue().getAsJsonObject();
            else
                defaultShape = new JsonObject();
            // Edits defaultShape in place. For example, {"a":"x","b":["y",2]} becomes
            // {"a":"\"x\"","b":["\"y\"",2]}, while numbers, booleans and nulls are left unchanged.
            quoteStrings(defaultShape);

            // A saved "struct" wins; the seeded shape is used only when the config has none,
            // including when the config is null.
            JsonObject struct = JsonUtilities.readObject(config, "struct").orElse(defaultShape);

            editor.setModel(new DocumentModel(struct));
            // The listener is attached to the new model after it is installed, so loading does not
            // report a change, and each later edit calls notifyConfigChanged.
            editor.getModel().addPropertyChangeListener(e -> editContext.notifyConfigChanged());

            // With no saved setting the checkbox starts ticked.
            waitOnAll.setSelected(JsonUtilities.readBoolean(config, "waitOnAll", true));
        }

        // wraps string values in quotes, recursively, so they read as expression string literals
        private void quoteStrings(JsonElement e) {
            if (e.isJsonObject()) {
                JsonObject obj = e.getAsJsonObject();

                obj.keySet().forEach(s -> {
                    JsonElement child = obj.get(s);
                    if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString()) {
                        String val = child.getAsString();
                        obj.addProperty(s, "\"" + val + "\"");
                    }
                    // Recursion follows only objects and arrays; a string child is replaced above
                    // and is not descended into.
                    if (child.isJsonObject() || child.isJsonArray())
                        quoteStrings(child);
                });
            }

            if (e.isJsonArray()) {
                JsonArray arr = e.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonElement child = arr.get(i);
                    if (child.isJsonPrimitive() && child.getAsJsonPrimitive().isString()) {
                        String val = child.getAsString();
                        arr.set(i, new JsonPrimitive("\"" + val + "\""));
                    }
                    if (child.isJsonObject() || child.isJsonArray())
                        quoteStrings(child);
                }
            }
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            // The editor's tree is saved as it stands, so string values keep the quote characters
            // added on load or typed in.
            config.add("struct", editor.getJsonElement());
            config.addProperty("waitOnAll", waitOnAll.isSelected());

            return config;
        }
    }
}

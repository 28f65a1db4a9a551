/*
 * Design delegate for the expr binding type, supplying an icon and a config panel that edits one
 * expression string. The panel wraps a BindingExpressionEditor and tells the edit context about
 * every document change. It reads the expression from the config's expression key and writes it
 * back under the same key.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.perspective.common.config.constants.ExpressionBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import javax.annotation.Nullable;
import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class ExpressionBindingDesignDelegate extends BindingDesignDelegate implements ExpressionBindingConstants {

    /**
     * Parsed once, when the class loads, from a classpath resource shared by all instances.
     */
    private static final JsonSchema SCHEMA = JsonSchema.parse(
        ExpressionBindingDesignDelegate.class.getResourceAsStream("/schemas/binding-expr.json"));

    ExpressionBindingDesignDelegate() {
        super("expr", "perspective.Binding.Expr.Name", "perspective.Binding.Expr.Desc");
    }


    @Override
    public Icon getIcon() {
        return VectorIcons.get("expressions");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ExpressionConfigPanel(context, "ins 0");
    }


    static class ExpressionConfigPanel extends BindingConfigPanel {

        private final ExpressionEditor editor;

        ExpressionConfigPanel(BindingEditContext editContext, String migInit) {
            super(new MigLayout(migInit), editContext);

            editor = new BindingExpressionEditor(editContext);

            add(editor, "push, grow");

            // Any edit in the code editor marks the binding config as changed through the edit
            // context.
            Listen.toDocumentChange(editor.getCodeEditor().getDocument(), s -> editContext.notifyConfigChanged());
        }

        private static String braces(String text) {
            return '{' + text + '}';
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // Falls back to getDefaultExpression, an empty string here, when no expression is read
            // from the config. Subclasses can override that default.
            String expression = JsonUtilities.readString(config, "expression", getDefaultExpression());
            editor.setExpression(expression);
        }

        protected String getDefaultExpression() {
            return "";
        }

        @Override
        public JsonObject getConfig() {
            // Builds a fresh object on each call with only the expression key, so other keys from
            // the config given to initialize are not carried over.
            JsonObject config = new JsonObject();
            config.addProperty("expression", editor.getExpression());
            return config;
        }

    }

}

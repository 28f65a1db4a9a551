/*
 * Registers the expression binding type under the id expr with an expressions icon, and supplies
 * its editing pane, a panel that wraps a binding expression editor. The panel reads the expression
 * string from the binding config in initialize and writes it back in getConfig. It also reports
 * every edit in the editor's document to the edit context through notifyConfigChanged.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.constants.ExpressionBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class ExpressionBindingDesignDelegate extends BindingDesignDelegate implements ExpressionBindingConstants {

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

        private final BindingExpressionEditor editor;

        ExpressionConfigPanel(BindingEditContext editContext, String migInit) {
            super(new MigLayout(migInit), editContext);
            editor = new BindingExpressionEditor(editContext);
            add(editor, "push, grow");
            Listen.toDocumentChange(
                editor.getCodeEditor().getDocument(),
                s -> editContext.notifyConfigChanged()
            );
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // A null config or a missing expression key falls back to getDefaultExpression, which
            // is empty here and which subclasses can override.
            String expression = JsonUtilities.readString(config, "expression", getDefaultExpression());
            editor.setExpression(expression);
        }

        @Override
        public void dispose() {
            // Disposal is forwarded to the wrapped expression editor.
            editor.dispose();
        }

        protected String getDefaultExpression() {
            return "";
        }

        @Override
        public JsonObject getConfig() {
            // A new object is built on each call, so keys other than expression from the config
            // given to initialize are not carried over.
            JsonObject config = new JsonObject();
            config.addProperty("expression", editor.getExpression());
            return config;
        }

    }

}

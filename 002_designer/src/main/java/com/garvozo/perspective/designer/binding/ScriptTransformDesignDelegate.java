/*
 * Provides the designer editor for the "script" transform: the delegate builds a panel that wraps
 * a function editor for a transform function taking self, value, quality and timestamp. initialize
 * fills the editor with the stored body, or a default body that returns value unchanged, and
 * notifies the edit context on every text change. getConfig stores only the body under "code",
 * while the function header is rebuilt each time the panel is initialized.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.scriptseditor.BackendTypeDescriptors;

import javax.annotation.Nullable;

import net.miginfocom.swing.MigLayout;

public class ScriptTransformDesignDelegate extends BindingDesignDelegate {
    /**
     * initialize reads the literal "code" rather than this constant, so the two strings must stay
     * identical.
     */
    private static final String CODE = "code";

    protected ScriptTransformDesignDelegate() {
        super("script", "perspective.Transforms.Script.Name", "perspective.Transforms.Script.Desc");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ScriptTransformEditor(context);
    }


    private static class ScriptTransformEditor extends BindingConfigPanel {
        private final BindingEditContext context;
        private final ExtensionFunctionPanel editor;

        ScriptTransformEditor(BindingEditContext context) {
            // Insets are 0 at top and bottom and 16 at left and right, and "fill" lets the editor
            // take all remaining space.
            super(new MigLayout("ins 0 16 0 16, fill"), context);
            this.context = context;

            editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
            editor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);
            add(editor, "push, grow");

            // The browse-properties button is only added when the edit frame has a primary
            // component path; without one the toolbar gets no such button.
            context.getEditFrame().getPrimaryComponentPath().ifPresent(path -> {
                var browseProperties = new BrowsePropertiesForScriptButton(
                    context.getAdapter(),
                    path,
                    editor.getEditor()
                );
                editor.getToolbar().add(browseProperties);
            });
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // The text block yields a tab followed by "return value", with no trailing newline
            // because the closing quotes sit on the same line.
            String code = """
                    \treturn value""";

            // A null config, or one without the key, keeps the default body.
            if (config != null && config.has("code")) {
                code = config.get("code").getAsString();
            }

            // The self type comes from the same optional component path that decides whether the
            // browse button is shown.
            TypeDescriptor selfDescriptor = BackendTypeDescriptors.selfType(context.getEditFrame().getPrimaryComponentPath());

            // The header names the function "transform" and documents self plus three parameters;
            // it is never persisted, only rebuilt here.
            ExtensionFunctionDescriptor header = new ExtensionFunctionDescriptor.Builder("transform")
                    .description("Transform the incoming value and return a result.")
                    .addSelf("A reference to the component that is invoking this function", selfDescriptor)
                    .param("value", "The incoming value from the binding or the previous transform.", TypeDescriptor.Any)
                    .param("quality", "The quality code of the incoming value.", TypeDescriptor.QualityCode)
                    .param("timestamp", "The timestamp of the incoming value as a java.util.Date", TypeDescriptor.Date)
                    .build();

            editor.setDescriptor(header);
            editor.setUserScript(code);

            // Every edit to the script document notifies the context, which can then read the new
            // body through getConfig.
            Listen.toDocumentChange(editor.getDocument(), change -> context.notifyConfigChanged());
        }

        @Override
        public JsonObject getConfig() {
            JsonObject object = new JsonObject();
            object.addProperty(CODE, editor.getUserScript());
            return object;
        }
    }

}

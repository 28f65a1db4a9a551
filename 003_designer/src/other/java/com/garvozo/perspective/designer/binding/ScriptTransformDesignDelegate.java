/*
 * Supplies the designer editor for script transforms: the delegate builds a ScriptTransformEditor
 * around an ExtensionFunctionPanel. initialize shows the stored "code" under a generated transform
 * header with self, value, quality and timestamp parameters, and getConfig saves only the user
 * script. When the edit frame has a primary component path, a browse-properties button is added to
 * the editor's toolbar and disposed with the panel.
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
import com.garvozo.perspective.designer.ui.BrowsePropertiesButton;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.scriptseditor.TypeDescriptorUtil;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class ScriptTransformDesignDelegate extends BindingDesignDelegate {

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
        /**
         * Stays null when the edit frame has no primary component path, which is why dispose
         * checks it.
         */
        private BrowsePropertiesButton browseProperties = null;

        ScriptTransformEditor(BindingEditContext context) {
            super(new MigLayout("ins 0 16 0 16, fill"), context);
            this.context = context;

            editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
            editor.setUIState(ExtensionFunctionPanel.UIState.COLLAPSED);

            add(editor, "push, grow");

            // The button is created and added only when a primary component path exists.
            context.getEditFrame().getPrimaryComponentPath()
                .ifPresent(path -> {
                    browseProperties =
                        new BrowsePropertiesForScriptButton(context.getAdapter(), path, editor.getEditor());

                    editor.getToolbar().add(browseProperties);
                });
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // This default is used when config is null or has no "code" key: a tab-indented body
            // that returns the incoming value unchanged.
            String code = "\treturn value";
            if (config != null && config.has(CODE)) {
                code = config.get(CODE).getAsString();
            }

            // The type given to self comes from the edit frame's primary component path.
            TypeDescriptor selfDescriptor =
                TypeDescriptorUtil.selfType(context.getEditFrame().getPrimaryComponentPath());

            ExtensionFunctionDescriptor header = new ExtensionFunctionDescriptor.Builder("transform")
                .description("Transform the incoming value and return a result.")
                .addSelf("A reference to the component that is invoking this function", selfDescriptor)
                .param("value", "The incoming value from the binding or the previous transform.", TypeDescriptor.Any)
                .param("quality", "The quality code of the incoming value.", TypeDescriptor.QualityCode)
                .param("timestamp", "The timestamp of the incoming value as a java.util.Date", TypeDescriptor.Date)
                .build();

            editor.setDescriptor(header);
            editor.setUserScript(code);

            // Every document change marks the config as changed; the listener is registered after
            // the script text is loaded.
            Listen.toDocumentChange(editor.getDocument(), string -> context.notifyConfigChanged());
        }

        @Override
        public void dispose() {
            if (browseProperties != null) {
                browseProperties.dispose();
            }
        }

        @Override
        public JsonObject getConfig() {
            JsonObject object = new JsonObject();
            // Only the script body is stored; the header is rebuilt by initialize each time, so it
            // never appears in the config.
            object.addProperty(CODE, editor.getUserScript());
            return object;
        }

    }

}

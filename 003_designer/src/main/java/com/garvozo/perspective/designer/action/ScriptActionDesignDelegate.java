/*
 * Registers the "script" action type under scope G and supplies a script editor for it. Activation
 * first gives the editor a function signature named runAction, built from the primary component
 * path and the event schema. It then loads the stored script or a fallback, and only after that
 * starts reporting edits to the context. Saving reads the editor's text back into a one-key object
 * under SCRIPT_KEY.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.scriptseditor.TypeDescriptorUtil;

import java.util.Optional;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ScriptActionDesignDelegate extends ActionDesignDelegate {

    public static final String SCRIPT_KEY = "script";

    public ScriptActionDesignDelegate() {
        super("script",
            ActionConfig.ActionScope.G,
            "perspective.Action.Script.Name",
            "perspective.Action.Script.Desc");
    }


    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new ScriptActionEditor(context);
    }

    private static class ScriptActionEditor extends ActionConfigPanel {
        private final ExtensionFunctionPanel editor;

        ScriptActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0, gap 0"));

            this.editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
            add(editor, "push, grow");

            // The property browse button is added to the toolbar only when the edit frame has a
            // primary component path; without one, the editor has no browse button.
            context.getEditFrame().getPrimaryComponentPath().ifPresent(path -> {
                BrowsePropertiesForScriptButton browseProperties = new BrowsePropertiesForScriptButton(context.getEditor(),
                    path,
                    editor.getEditor());
                editor.getToolbar().add(browseProperties);
            });
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            editor.setDescriptor(buildDocstring());
            editor.setUserScript(getCode(config));

            // Registered after the script text is loaded, so putting the stored text in place is
            // not reported as a user change.
            editor.getDocument().addDocumentListener(CatchAllListener.createCoalesced(context::notifyConfigChanged));
        }

        /**
         * Builds the signature shown for the script. It always has a self parameter typed from the
         * primary component path. It adds an event parameter with no description, typed from the
         * event schema, only when a schema exists.
         */
        private ExtensionFunctionDescriptor buildDocstring() {
            var builder = new ExtensionFunctionDescriptor.Builder("runAction");


            JsonSchema schema = context.getEventObjectSchema();

            Optional<ComponentPath> cp = context.getEditFrame().getPrimaryComponentPath();
            TypeDescriptor selfDescriptor = TypeDescriptorUtil.selfType(cp);
            builder.addSelf("A reference to the component that is invoking this function", selfDescriptor);

            if (schema != null) {
                builder.param("event",
                    null,
                    TypeDescriptor.ofSchema(schema));
            }

            return builder.build();
        }

        /**
         * Resolves the starting script text. A stored script takes precedence. The schema's
         * default is used only when no script is stored and that default is a JSON primitive. A
         * blank or missing result becomes a single tab. For example, a config with script "" keeps
         * "" over any schema default, and defaultIfBlank then turns it into "\t".
         */
        private String getCode(@Nullable JsonObject config) {
            JsonSchema schema = context.getEventObjectSchema();

            String code = null;
            // See if we have a configured script
            if (config != null && config.has(SCRIPT_KEY)) {
                code = config.get(SCRIPT_KEY).getAsString();
            }
            // See if we can use the schema's default
            if (schema == null) {
                // no-op
            } else {
                JsonElement defaultValue = schema.getDefaultValue();

                if ((defaultValue != null) && defaultValue.isJsonPrimitive() && (code == null)) {
                    code = defaultValue.getAsString();
                }
            }
            return StringUtils.defaultIfBlank(code, "\t");
        }

        @Override
        public JsonObject getConfig() {
            JsonObject object = new JsonObject();
            object.addProperty(SCRIPT_KEY, editor.getUserScript());
            return object;
        }

        /**
         * Opts out of scrolling, which the base panel allows by default.
         */
        @Override
        public boolean isScrollable() {
            return false;
        }
    }

}

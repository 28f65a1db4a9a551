/*
 * Base for binding type descriptors in the designer. Each carries a type ID, a localized name key
 * and an optional description key, and shows the generic binding icon. Two delegates are equal
 * when their type IDs match. Unless a subclass overrides createEditingPane, bindings are edited as
 * raw JSON in an editor that is given an optional schema, with an error label beneath it, and
 * every node change is passed on to the context.
 */
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.JsonEditorErrorLabel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

import java.beans.PropertyChangeEvent;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class BindingDesignDelegate {
    private final @NonNull String typeId;
    private final @NonNull String nameKey;
    private final @Nullable String descriptionKey;

    protected BindingDesignDelegate(
        @NonNull String typeId,
        @NonNull String nameKey,
        @Nullable String descriptionKey) {

        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    /**
     * This delegates binding type ID.
     */
    public @NonNull String getTypeId() {
        return typeId;
    }

    public @NonNull String getNameKey() {
        return nameKey;
    }

    public @Nullable String getDescriptionKey() {
        return descriptionKey;
    }

    public Icon getIcon() {
        return VectorIcons.get("binding");
    }

    @Override
    public String toString() {
        // Resolves the name key through the bundle, so the text shown is localized rather than the
        // raw key.
        return BundleUtil.i18n(getNameKey());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BindingDesignDelegate && ((BindingDesignDelegate)obj).typeId.equals(typeId);
    }

    /**
     * Creates a panel for editing this binding's configuration.
     *
     * @param context
     *         The context which the binding's edit modal exists upon.
     *
     * @return a {@link BindingConfigPanel} that will be initialized and maintained by the context.
     */
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new BasicJsonBindingEditor(context);
    }

    protected static class BasicJsonBindingEditor extends BindingConfigPanel {
        private final JsonEditor editor;
        private final JsonSchema schema;
        private final JsonEditorErrorLabel errorLabel;

        public BasicJsonBindingEditor(BindingEditContext context) {
            // With no schema, initialize cannot fall back to schema defaults and starts from an
            // empty object when no config is given.
            this(context, null);
        }

        public BasicJsonBindingEditor(BindingEditContext context, JsonSchema schema) {
            super(new MigLayout("ins 0"), context);

            setOpaque(false);

            this.editor = new JsonEditor(new DocumentModel(new JsonObject()), false) {
                protected boolean isToolbarVisible() {
                    return false;
                }
            };

            this.schema = schema;
            errorLabel = new JsonEditorErrorLabel(editor);

            add(editor, "push, grow");
            // hidemode 3 lets the error label take no space while it is hidden.
            add(errorLabel, "newline, ax 100%, hidemode 3");
        }

        /**
         * A missing config is replaced by the schema's default only if that default is a JSON
         * object; otherwise, or with no schema, an empty object is used. A config that is given is
         * used as is and never merged with defaults.
         */
        @Override
        public void initialize(@Nullable JsonObject config) {
            if (config == null && schema != null) {
                JsonElement defaults = schema.getDefaultValue();
                if (defaults != null && defaults.isJsonObject()) {
                    config = defaults.getAsJsonObject();
                }
            }
            if (config == null) {
                config = new JsonObject();
            }

            JsonObject finalConfig = config;
            editor.setModel(new DocumentModel(DocumentModel.fromGson(finalConfig), schema) {
                // Created once per model instance, so every node change in this model runs the
                // same memoized notifier after the superclass has handled the change.
                private final Runnable notifyLater = EDTUtil.memoize(editContext::notifyConfigChanged);

                @Override
                protected void onNodeChanged(PropertyChangeEvent event) {
                    super.onNodeChanged(event);
                    notifyLater.run();
                }
            });
        }

        @Override
        public JsonObject getConfig() {
            // Reads the editor's current root element back as an object, so the result reflects
            // the edits rather than the config passed to initialize.
            return editor.getJsonElement().getAsJsonObject();
        }
    }

}

package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;

import java.beans.PropertyChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Delegate that performs behavior associated with an action editor for a perspective component event.
 * Delegates present an edit box which modifies the configuration of an action.
 * Sub-classes should override {@link #createEditingPane(ActionEditContext)} to provide a custom editing component.
 * If it is not overridden then a generic JSON editor is used to edit the configurations raw structure.
 */
public abstract class ActionDesignDelegate {
    /**
     * typeId alone decides equality between delegates; scope and the i18n keys play no part.
     */
    private final @NonNull String typeId;
    private final ActionConfig.ActionScope scope;
    private final @NonNull String nameKey;
    private final @Nullable String descriptionKey;

    protected ActionDesignDelegate(
        @NonNull String typeId,
        ActionConfig.@NonNull ActionScope scope,
        @NonNull String nameKey,
        @Nullable String descriptionKey) {

        this.typeId = typeId;
        this.scope = scope;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    /**
     * This delegates action type ID.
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

    /**
     * The scope that this action utilizes.
     *
     * @return the active scope of this action.
     */
    public ActionConfig.ActionScope getScope() {
        return scope;
    }

    /**
     * Shows the localized name, so list and combo entries display readable text.
     */
    @Override
    public String toString() {
        return BundleUtil.i18n(getNameKey());
    }

    /**
     * Two delegates with the same typeId are equal even if they are different subclasses. hashCode
     * is not overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ActionDesignDelegate && ((ActionDesignDelegate)obj).typeId.equals(typeId);
    }

    /**
     * Creates a panel for editing this actions configuration.
     *
     * @param context The context which the action's edit modal exists upon.
     * @return an {@link ActionConfigPanel} that will be activated and maintained by the context.
     */
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new BasicJsonActionEditor(context);
    }

    /**
     * Fallback editor that exposes the action config as raw JSON for delegates that do not
     * override createEditingPane.
     */
    private static class BasicJsonActionEditor extends ActionConfigPanel {
        private final JsonEditor editor;

        BasicJsonActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));

            setOpaque(false);
            this.editor = new JsonEditor(new DocumentModel(new JsonObject()), false);
            add(editor, "push, grow");
        }

        @Override
        public void activate(JsonObject config) {
            // A new model is set on every activation, replacing the empty placeholder model from
            // the constructor.
            editor.setModel(new DocumentModel(config) {

                // Memoized on the EDT, so many node changes in one burst collapse into fewer
                // notifications.
                private final Runnable notifyLater = EDTUtil.memoize(context::notifyConfigChanged);

                @Override
                protected void onNodeChanged(PropertyChangeEvent event) {
                    super.onNodeChanged(event);
                    notifyLater.run();
                }
            });
        }

        @Override
        public JsonObject getConfig() {
            // Throws if the edited root is no longer a JSON object.
            return editor.getJsonElement().getAsJsonObject();
        }
    }
}

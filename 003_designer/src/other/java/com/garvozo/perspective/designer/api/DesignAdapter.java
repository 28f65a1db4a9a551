package com.garvozo.perspective.designer.api;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.common.messages.property.ApplyDrawingChange;
import com.garvozo.perspective.common.messages.property.InsertPropertyChange;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.RenamePropertyChange;
import com.garvozo.perspective.common.messages.property.ReorderPropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertiesChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.DeepSelection;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * This is essentially a big set of "stuff" that is specific to the view editor.
 *
 */
public interface DesignAdapter {

    DesignerContext getContext();

    EventBus getEventBus();

    /**
     * Resolves asynchronously, so callers must not block the Swing event thread waiting on the
     * result.
     */
    CompletableFuture<List<String>> getSymbolicPath(String componentIndex);

    CompletableFuture<ComponentDetails> getComponentDetails(String componentIndex);

    CompletableFuture<String> getEffectivePipeSelectionAppearance();

    /**
     * Null when no deep selection is active.
     */
    @Nullable DeepSelection getDeepSelection();

    /**
     * Null when no component store is available; callers must handle its absence.
     */
    @Nullable JsObject getDesignerComponentStore();

    ComponentSelection getSelection();

    ViewStructure getViewStructure();

    /**
     * Applies rect drawing changes + alterations to the view structure for an immediate in-rep update with the client.
     *
     * @param change the drawing change to apply.
     *
     * @param alterStructure should structure also be updated for this change.
     */
    void applyDrawing(ApplyDrawingChange change, boolean alterStructure);

    /**
     * The reformat flag is passed through with the change; this interface attaches no other rule
     * to it.
     */
    void writeProperty(WritePropertyChange change, boolean reformat);

    void writeProperties(WritePropertiesChange change);

    void insertProperty(InsertPropertyChange change);

    /**
     * Rename a property on a component and all existing bindings associated with that property on the component.
     *
     * @param change the change describing the renaming where to apply
     *
     * @param checkSafety whether to check if the rename is legal before applying.
     */
    void renameProperty(RenamePropertyChange change, boolean checkSafety);

    /**
     * Remove a property from a component and all existing bindings associated with that property on the component.
     *
     * @param change the change describing the removal to apply
     *
     * @param checkSafety whether to check if the removal is legal before applying.
     */
    void removeProperty(RemovePropertyChange change, boolean checkSafety);

    void reorderProperty(ReorderPropertyChange change);

    /**
     * Removes the configs found under the given key for the given property type on the component
     * at componentIndex.
     */
    void removeChildPropertyConfigs(String componentIndex, PropertyType type, String key);

    /**
     * Update the binding of a property and/or the config of a property.
     *
     * @param change the property change to apply.
     *
     * @param updateView if a binding is being updated, should an execution request be sent to update the property
     */
    void alterPropertyConfig(PropertyConfigChange change, boolean updateView);

    /**
     * Update the binding of a property and/or the config of a property.
     *
     * @param changeList the property change to apply.
     *
     * @param updateView if a binding is being updated, should an execution request be sent to update the property
     */
    void alterPropertyConfigs(List<PropertyConfigChange> changeList, boolean updateView, QualifiedValue qualValue);

    void alterEventConfig(EventConfigChange change);

    void alterScriptConfig(ScriptConfigChange change);

    /**
     * Takes the config from before the change, which lets the previous permissions be kept
     * alongside the new ones.
     */
    void alterViewPermissions(PermissionsConfig oldConfig);

    /**
     * Sends the payload as given, already serialized, so the caller is responsible for valid JSON
     * for the message type.
     */
    void sendRaw(String messageType, String serializedJsonPayload);

}

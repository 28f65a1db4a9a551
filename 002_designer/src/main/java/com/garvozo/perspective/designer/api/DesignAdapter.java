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

import javax.annotation.Nullable;

/**
 * Designer-side handle on an open view: exposes its context, selection and structure, and applies
 * property, event, script and permission edits to it.
 */
public interface DesignAdapter {

    DesignerContext getContext();

    EventBus getEventBus();

    /**
     * Resolves asynchronously; callers must not block the UI thread waiting on the future.
     */
    CompletableFuture<List<String>> getSymbolicPath(String path);

    CompletableFuture<ComponentDetails> getComponentDetails(String componentId);

    CompletableFuture<String> getEffectivePipeSelectionAppearance();

    /**
     * Null when there is no deep selection.
     */
    @Nullable
    DeepSelection getDeepSelection();

    /**
     * Null when the browser-side component store is not available.
     */
    @Nullable
    JsObject getDesignerComponentStore();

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
     * The requestView flag is passed along with the change on each single-property edit;
     * writeProperties and insertProperty take no such flag.
     */
    void writeProperty(WritePropertyChange change, boolean requestView);

    void writeProperties(WritePropertiesChange change);

    /**
     * @param change a transfer object describing what to add and where
     */
    void insertProperty(InsertPropertyChange change);

    /**
     * A rename or type change may leave attributes under the old path; removeChildPropertyConfigs
     * exists to clear them.
     */
    void renameProperty(RenamePropertyChange change, boolean requestView);

    void removeProperty(RemovePropertyChange change, boolean requestView);

    void reorderProperty(ReorderPropertyChange change);

    /**
     * Convenience method for removing associated attributes when a property's name or type is changed.
     *
     * @param path              the component's path
     * @param attributeCategory the category of attributes being removed (binding, transform, etc)
     * @param propertyPath      the property's path, as it is in the schema prior to the desired change
     */
    void removeChildPropertyConfigs(String path, PropertyType attributeCategory, String propertyPath);

    /**
     * Replace the entire info block for a property.
     *
     * @param changeInfo the new info block, which must include the property path and all of the property's organizational requirements.
     */
    void alterPropertyConfig(PropertyConfigChange changeInfo, boolean requestView);

    /**
     * Update the binding of a property and/or the config of a property.
     *
     * @param changeList the property change to apply.
     *
     * @param updateView if a binding is being updated, should an execution request be sent to update the property
     */
    void alterPropertyConfigs(List<PropertyConfigChange> changeList, boolean updateView, QualifiedValue qualValue);

    void alterEventConfig(EventConfigChange changeInfo);

    void alterScriptConfig(ScriptConfigChange changeInfo);

    /**
     * Alter the view's permission configuration.
     *
     * @param changeInfo see the description of that class.
     */
    void alterViewPermissions(PermissionsConfig changeInfo);


    /**
     * Sends a raw message.
     *
     * @param type    the message type
     * @param payload the JSON data payload, encoded as a string.
     */
    void sendRaw(String type, String payload);

}

/*
 * Implements the designer's design adapter by forwarding each property, config, permission and
 * raw-message call to a bridge that subclasses supply through getBridge. The class holds only the
 * designer context, which is checked for null at construction. Nothing is cached: each call asks
 * getBridge again, so whatever it returns at that moment receives the call. Undo flags and change
 * messages pass through unchanged, and the futures for path and component lookups come straight
 * from the bridge.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.base.Preconditions;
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
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractDesignAdapter implements DesignAdapter {

    /**
     * Shared with subclasses and never null, because the constructor rejects a null context with a
     * NullPointerException from Preconditions.checkNotNull.
     */
    protected final DesignerContext context;

    public AbstractDesignAdapter(DesignerContext context) {
        Preconditions.checkNotNull(context);
        this.context = context;
    }

    @Override
    public DesignerContext getContext() {
        return context;
    }

    /**
     * Every forwarding method below calls this afresh instead of keeping the result. Only
     * alterViewPermissions copes with a null return; the other methods would throw
     * NullPointerException when they call through it.
     */
    protected abstract JavaJsBridge getBridge();


    @Override
    public void applyDrawing(ApplyDrawingChange change, boolean createUndoAction) {
        getBridge().applyDrawing(change, createUndoAction);
    }

    @Override
    public CompletableFuture<List<String>> getSymbolicPath(String indexPath) {
        // The bridge's future is returned as is, with no timeout or error handling added here.
        return getBridge().getSymbolicPath(indexPath);
    }

    @Override
    public CompletableFuture<ComponentDetails> getComponentDetails(String componentIndexPath) {
        return getBridge().getComponentDetails(componentIndexPath);
    }

    @Override
    public CompletableFuture<String> getEffectivePipeSelectionAppearance() {
        return getBridge().getEffectivePipeSelectionAppearance();
    }

    @Override
    public void writeProperty(WritePropertyChange change, boolean createUndoAction) {
        getBridge().writeProperty(change, createUndoAction);
    }

    @Override
    public void writeProperties(WritePropertiesChange change) {
        getBridge().writeProperties(change);
    }

    @Override
    public void insertProperty(InsertPropertyChange change) {
        getBridge().insertProperty(change);
    }

    @Override
    public void renameProperty(RenamePropertyChange change, boolean createUndoAction) {
        getBridge().renameProperty(change, createUndoAction);
    }

    @Override
    public void removeProperty(RemovePropertyChange change, boolean createUndoAction) {
        getBridge().removeProperty(change, createUndoAction);
    }

    @Override
    public void reorderProperty(ReorderPropertyChange change) {
        getBridge().reorderProperty(change);
    }

    @Override
    public void removeChildPropertyConfigs(
        String componentIndexPath,
        PropertyType scope,
        String propertyPath
    ) {

        getBridge().removeChildPropertyConfigs(componentIndexPath, scope, propertyPath);
    }

    @Override
    public void alterPropertyConfig(
        PropertyConfigChange change,
        boolean createUndoAction
    ) {

        getBridge().alterPropertyConfig(change, createUndoAction);
    }

    @Override
    public void alterPropertyConfigs(
        List<PropertyConfigChange> changes,
        boolean createUndoAction,
        QualifiedValue lastQualifiedValue
    ) {

        // Sends the changes one at a time in list order, each as its own alterPropertyConfig call
        // with the same undo flag. An empty list sends nothing.
        changes.stream().forEach(c -> getBridge().alterPropertyConfig(c, createUndoAction));
    }

    @Override
    public void alterEventConfig(EventConfigChange change) {
        getBridge().alterEventConfig(change);
    }

    @Override
    public void alterScriptConfig(ScriptConfigChange change) {
        getBridge().alterScriptConfig(change);
    }

    @Override
    public void alterViewPermissions(PermissionsConfig config) {
        // Wrapping this in an Optional lets a null bridge end the call quietly: map turns a null
        // result into an empty Optional, so ifPresent skips the send instead of throwing.
        Optional.of(this)
            .map(AbstractDesignAdapter::getBridge)
            .ifPresent(bridge -> bridge.alterViewPermissions(config));
    }

    @Override
    public void sendRaw(String protocol, String payloadJson) {
        // Protocol and JSON payload go to the bridge exactly as given; nothing here parses or
        // checks them.
        getBridge().sendRaw(protocol, payloadJson);
    }
}

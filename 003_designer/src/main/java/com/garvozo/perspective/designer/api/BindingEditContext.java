package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.workspace.bindingeditor.BindingEditorFrame;

import org.jspecify.annotations.Nullable;

/**
 * Services that a binding editor panel uses while it is shown inside the binding editor frame.
 */
public interface BindingEditContext {

    DesignerContext getDesignerContext();

    DesignAdapter getAdapter();

    BindingEditorFrame getEditFrame();

    /**
     * Path of the property that the binding being edited writes to.
     */
    PropertyPath getTargetProperty();

    /**
     * All bindings that accept configuration are required to notify their container
     * when they change parameters. This method indicates that configuration has changed.
     */
    void notifyConfigChanged();

    /**
     * Checks for whether the bindings transform pipeline is currently transforming the value.
     *
     * @return true if the value is being transformed, false otherwise
     */
    boolean hasTransforms();

    /**
     * Gets the current value which this binding is setting from the editFrame's target properties return binding.
     * This can be null, if there is no value.
     *
     * @return the current json value, or null
     */
    @Nullable
    JsonElement getCurrentValue();

}

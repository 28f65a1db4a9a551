package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.DesignerHook;

/**
 * Registry of binding and transform delegates; both kinds share the BindingDesignDelegate type but
 * are registered separately.
 */
public interface DesignerBindingRegistry {

    /**
     * Looked up through DesignerHook for the given context.
     */
    static DesignerBindingRegistry get(DesignerContext context) {
        return DesignerHook.get(context).getBindingRegistry();
    }

    /**
     * Registers a delegate, providing client-side special handling of that particular binding type.
     *
     * @param binding the delegate to register
     */
    void registerBinding(BindingDesignDelegate binding);

    /**
     * Registers a delegate, providing client-side special handling of that particular transform type.
     *
     * @param transform the delegate to register
     */
    void registerTransform(BindingDesignDelegate transform);

}

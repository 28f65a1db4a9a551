package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.DesignerHook;

/**
 * Registry of client-side action delegates, reached through the designer hook for a given context.
 */
public interface DesignerActionRegistry {

    /**
     * Resolves through DesignerHook, so it depends on the hook registered for this context.
     */
    static DesignerActionRegistry get(DesignerContext context) {
        return DesignerHook.get(context).getActionRegistry();
    }

    /**
     * Registers a delegate, providing client-side special handling of that particular action type.
     *
     * @param ext the delegate to register
     */
    void registerAction(ActionDesignDelegate ext);

}

/*
 * Gathers the designer's registries for bindings, actions, component design delegates, designer
 * components and suggestion sources behind one interface.
 */
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.DesignerComponentRegistry;
import com.garvozo.perspective.designer.DesignerHook;

public interface PerspectiveDesignerInterface {

    DesignerBindingRegistry getBindingRegistry();

    DesignerActionRegistry getActionRegistry();

    ComponentDesignDelegateRegistry getComponentDesignDelegateRegistry();

    DesignerComponentRegistry getDesignerComponentRegistry();

    PropertySuggestionSourceRegistry getSuggestionSourceRegistry();


    /**
     * Resolves the instance through DesignerHook for the given context, so callers reach each
     * registry with get(context) and then the matching getter.
     */
    static PerspectiveDesignerInterface get(DesignerContext context) {
        return DesignerHook.get(context);
    }

}

/*
 * Searches the event actions configured on one component. For each event group and event, it adds
 * a JSON cursor over the action's config, labelled with the action type, group and event. When an
 * action also has permissions, it adds a PermissionsCursor whose location names the same event and
 * action type. Action type names come from the designer's action registry and are translated when
 * a design delegate is found.
 */
package com.garvozo.perspective.designer.search;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.designer.action.DesignerActionRegistryImpl;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerActionRegistry;

public class ActionCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final StringPath componentPath;
    private final EventConfig eventConfig;

    ActionCursor(ViewSearchContext context, ResourcePath viewPath, StringPath componentPath, EventConfig eventConfig) {
        this.context = context;
        this.viewPath = viewPath;
        this.componentPath = componentPath;
        this.eventConfig = eventConfig;
    }

    @Override
    protected void initialize() {
        // A component without events yields nothing.
        if (eventConfig == null) {
            return;
        }

        eventConfig.eventGroups.forEach((groupName, collection) -> {
            collection.forEach((eventName, action) -> {
                // Added for every action; if the action's config is null the JSON cursor yields no
                // results.
                addSearchCursor(new ActionConfigCursor(groupName, eventName, action));

                if (action.permissions != null) {
                    // Anonymous subclass so that permission results carry the action's context;
                    // with group g, event e and type name t the label reads "<component location>
                    // (action permissions g.e/t)". The type name is looked up again on each
                    // getLocation call.
                    addSearchCursor(new PermissionsCursor(context, viewPath, componentPath, action.permissions) {
                        @Override
                        protected String getLocation() {
                            return String.format(
                                "%s (action permissions %s.%s/%s)",
                                super.getLocation(),
                                groupName,
                                eventName,
                                getActionTypeName(action)
                            );
                        }
                    });
                }
            });
        });
    }

    private String getActionTypeName(ActionConfig action) {
        // The registry is cast to the implementation class to reach find.
        DesignerActionRegistryImpl registry = (DesignerActionRegistryImpl) DesignerActionRegistry.get(context.getContext());
        return registry.find(action.type)
            .map(ActionDesignDelegate::getNameKey)
            .map(k -> BundleUtil.i18n(k))
            .orElse(action.type);
    }

    /**
     * Inner class, so it reuses the outer cursor's context and paths for its JSON walk.
     */
    private class ActionConfigCursor extends AbstractJsonCursor {

        final String groupName;
        final String eventName;
        final String actionTypeName;

        ActionConfigCursor(String groupName, String eventName, ActionConfig actionConfig) {
            super(context, viewPath, componentPath, actionConfig.config);
            this.groupName = groupName;
            this.eventName = eventName;
            // The type name is resolved once, at construction, and reused for every label.
            actionTypeName = getActionTypeName(actionConfig);
        }

        @Override
        protected String getLocation() {
            return String.format(
                "%s (%s action on %s.%s)",
                super.getLocation(),
                actionTypeName,
                groupName,
                eventName
            );
        }
    }

}

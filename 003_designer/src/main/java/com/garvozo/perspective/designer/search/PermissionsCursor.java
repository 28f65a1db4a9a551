/*
 * Reports the security levels in a permissions config as read-only search results. Levels form a
 * tree, and only the leaves are reported, each as the path of names from its top level down to it.
 * The location label can be replaced by a subclass, which ActionCursor does to name the action.
 */
package com.garvozo.perspective.designer.search;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.findreplace.AbstractDeferredCursor;
import com.garvozo.ignition.designer.findreplace.DefaultSearchObject;

public class PermissionsCursor extends AbstractDeferredCursor {

    private final ViewSearchContext context;
    private final ResourcePath viewPath;
    private final StringPath componentPath;
    private final PermissionsConfig config;

    PermissionsCursor(
        ViewSearchContext context,
        ResourcePath viewPath,
        StringPath componentPath,
        PermissionsConfig config
    ) {
        this.context = context;
        this.viewPath = viewPath;
        this.componentPath = componentPath;
        this.config = config;
    }

    @Override
    protected void initialize() {
        // Requires a non-null config; each top-level level starts a path holding only its own
        // name.
        config.getSecurityLevels().forEach(level -> addSecurityLevel(
            StringPath.of(level.getName()),
            level
        ));
    }

    /**
     * Recursive: a level with children adds nothing itself and extends the path for each child.
     * For example, A with child B, whose child is C, gives one result for the path A, B, C, and
     * none for A or B.
     */
    private void addSecurityLevel(StringPath path, SecurityLevelConfig securityLevel) {
        ImmutableCollection<SecurityLevelConfig> children = securityLevel.getChildren();

        if (children.isEmpty()) {
            addSearchObject(DefaultSearchObject.newBuilder()
                .setPropertyName("Security Level")
                .setValue(path.toString())
                .setLocation(getLocation())
                .onLocate(() -> context.open(viewPath))
                .setMutable(false)
                .build());
        } else {
            children.forEach(subLevel -> {
                addSecurityLevel(
                    path.getChildPath(subLevel.getName()),
                    subLevel
                );
            });
        }
    }

    /**
     * Overridable so callers can add context to the default component location.
     */
    protected String getLocation() {
        return context.getComponentLocation(viewPath, componentPath);
    }
    
}

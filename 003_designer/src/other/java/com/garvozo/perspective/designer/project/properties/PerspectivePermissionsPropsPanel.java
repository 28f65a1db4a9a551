/*
 * Provides the project-properties page for session permissions, built around a single
 * PermissionsConfigurator. initPropsInternal restores the all-of or any-of mode, records the
 * configured security levels as pending, and starts a background worker whose callback fills the
 * configurator with the selectable levels and checks the configured ones. commit turns the current
 * mode and levels back into a PermissionsConfig. A pause flag keeps that programmatic refill from
 * marking the panel changed.
 */
package com.garvozo.perspective.designer.project.properties;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.SessionPermissionsConfig;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.worker.SecurityLevelsWorker;

import javax.annotation.Nonnull;

import net.miginfocom.swing.MigLayout;

public class PerspectivePermissionsPropsPanel extends AbstractPerspectivePropsPanel<PermissionsConfig> {

    private final PerspectiveModuleRpc perspectiveRpc;
    private final PermissionsConfigurator permissions;
    /**
     * Set by the worker callback before refreshPermissions uses it.
     */
    private ImmutableCollection<SecurityLevelConfig> availableSecurityLevels;
    /**
     * The configured security levels while the background load has not yet filled the configurator.
     */
    private ImmutableCollection<SecurityLevelConfig> pendingSecurityLevels;
    /**
     * Held true only during the worker callback's reset, so only user edits reach setChanged.
     */
    private boolean pauseChangeListener = false;

    public PerspectivePermissionsPropsPanel(DesignerContext context) {
        super(PermissionsConfig.class, new MigLayout("ins 0, fill"));

        perspectiveRpc = DesignerHook.get(context).getRpc();
        permissions = new PermissionsConfigurator();
        add(permissions, "w min:250, h min:300, push, grow");

        permissions.addChangeListener(() -> {
            if (!pauseChangeListener) {
                setChanged(true);
            }
        });
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Makes the panel take the viewport's height, so the configurator grows to fill it instead
        // of scrolling vertically.
        return true;
    }

    @Override
    protected void initPropsInternal(PermissionsConfig permissions) {
        // A null config falls back to PermissionsConfig.DEFAULT.
        permissions = permissions != null ? permissions : PermissionsConfig.DEFAULT;

        // restore the all-of/any-of mode, then load the selectable security levels in the background
        this.permissions.setAllOf(!PermissionsConfig.Type.AnyOf.equals(permissions.getType()));
        ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels =
                (ImmutableCollection<SecurityLevelConfig>) permissions.getSecurityLevels();
        // Kept so that a commit made before the worker finishes still returns the configured
        // levels.
        pendingSecurityLevels = selectedSecurityLevels;

        // The callback stores the fetched levels, resets the configurator with the configured ones
        // checked, then clears the pending levels so commit reads the configurator from then on.
        new SecurityLevelsWorker(perspectiveRpc, securityLevelConfigs -> {
            pauseChangeListener = true;
            availableSecurityLevels = securityLevelConfigs;
            refreshPermissions(selectedSecurityLevels);
            pendingSecurityLevels = null;
            pauseChangeListener = false;
        }).execute();
    }

    private void refreshPermissions(@Nonnull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
        // Needs availableSecurityLevels to be set first, so it is only called from the worker
        // callback.
        permissions.reset(availableSecurityLevels, selectedSecurityLevels);
    }

    @Override
    public String getCategory() {
        return "perspective.permissions";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.Permissions.Title";
    }

    @Override
    public Object commit() {
        // Saves the mode and checked levels as they are now; until the background load has
        // finished, the configured levels are kept.
        PermissionsConfig.Type type = permissions.isAllOf() ? PermissionsConfig.Type.AllOf : PermissionsConfig.Type.AnyOf;
        ImmutableCollection<SecurityLevelConfig> securityLevels = pendingSecurityLevels != null
                ? pendingSecurityLevels : permissions.getSelectedSecurityLevels();
        return PermissionsConfig.of(type, securityLevels);
    }

    @Override
    public ResourceType getResourceType() {
        // The resource type comes from SessionPermissionsConfig, although the edited value is a
        // PermissionsConfig.
        return SessionPermissionsConfig.RESOURCE_TYPE;
    }
}

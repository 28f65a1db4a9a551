/*
 * Edits a project's session permissions: an all-of or any-of flag and a set of security levels,
 * shown in a PermissionsConfigurator. initPropsInternal sets the flag at once, but fetches the
 * available levels over the module RPC in a SecurityLevelsWorker and fills the configurator only
 * in that worker's callback. Until the callback runs, pendingSecurityLevels holds the configured
 * levels, and commit returns them in place of the configurator's selection, which is still empty.
 */
package com.garvozo.perspective.designer.project.properties;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.config.SessionPermissionsConfig;
import com.garvozo.perspective.designer.worker.SecurityLevelsWorker;

import javax.annotation.Nonnull;

import net.miginfocom.swing.MigLayout;

public class PerspectivePermissionsPropsPanel extends AbstractPerspectivePropsPanel<PermissionsConfig> {

    private final PerspectiveModuleRpc perspectiveRpc;
    private final PermissionsConfigurator permissions;
    /**
     * The levels reported through the RPC, replaced by each worker callback; null until the first
     * load completes.
     */
    private ImmutableCollection<SecurityLevelConfig> availableSecurityLevels;
    // The configured security levels while the background load has not yet filled the configurator.
    private ImmutableCollection<SecurityLevelConfig> pendingSecurityLevels;

    // Suppresses the change events the configurator fires while it is reset with the loaded security levels,
    // so that loading the properties does not mark them as changed.
    private boolean pauseChangeListener = false;

    public PerspectivePermissionsPropsPanel() {
        super(PermissionsConfig.class, new MigLayout("ins 0, fill"));

        // RPC proxy for the Perspective module, which the worker uses to fetch the available
        // security levels.
        perspectiveRpc = (PerspectiveModuleRpc) ModuleRPCFactory.create("com.garvozo.perspective",
            PerspectiveModuleRpc.class);

        permissions = new PermissionsConfigurator();
        add(permissions, "push, grow");

        permissions.addChangeListener(() -> {
            if(!pauseChangeListener) {
                setChanged(true);
            }
        });
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Makes the panel follow the viewport height, so the configurator, laid out with push and
        // grow, fills the visible space instead of scrolling vertically.
        return true;
    }

    @Override
    protected void initPropsInternal(PermissionsConfig permissions) {
        // A null config, which the base class passes by default, falls back to
        // PermissionsConfig.DEFAULT.
        permissions = permissions != null ? permissions : PermissionsConfig.DEFAULT;

        // Every type except AnyOf, including null, turns on all-of, because equals on AnyOf is
        // false for those values.
        this.permissions.setAllOf(!PermissionsConfig.Type.AnyOf.equals(permissions.getType()));
        // Captured in a local so that the callback resets the configurator with the levels of this
        // call, even if pendingSecurityLevels changes before the callback runs.
        ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels =
            (ImmutableCollection) permissions.getSecurityLevels();
        pendingSecurityLevels = selectedSecurityLevels;

        new SecurityLevelsWorker(
            perspectiveRpc, securityLevelConfigs -> {
            // Raised before the reset so that the change events it fires do not mark the panel as
            // changed, and lowered again afterwards so user edits count.
            pauseChangeListener = true;
            availableSecurityLevels = securityLevelConfigs;
            refreshPermissions(selectedSecurityLevels);
            // Cleared only after the reset, so from this point on commit reads the selection from
            // the configurator.
            pendingSecurityLevels = null;
            pauseChangeListener = false;
        }
        ).execute();
    }

    private void refreshPermissions(@Nonnull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels) {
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
        // Mirrors initPropsInternal: all-of gives AllOf and anything else gives AnyOf.
        PermissionsConfig.Type type = permissions.isAllOf()
            ? PermissionsConfig.Type.AllOf
            : PermissionsConfig.Type.AnyOf;

        // If commit runs before the worker's callback, the selection has not been loaded into the
        // configurator yet, so the configured levels are kept.
        ImmutableCollection<SecurityLevelConfig> securityLevels = pendingSecurityLevels != null
            ? pendingSecurityLevels : permissions.getSelectedSecurityLevels();

        return PermissionsConfig.of(type, securityLevels);
    }

    @Override
    public ResourceType getResourceType() {
        return SessionPermissionsConfig.RESOURCE_TYPE;
    }
}

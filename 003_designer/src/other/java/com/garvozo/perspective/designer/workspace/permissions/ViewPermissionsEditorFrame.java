/*
 * Provides a window per view for editing which security levels may open the view and whether all
 * of them or any one of them is required. Construction starts two loads at once: the view's
 * current permissions come from the bridge and the system's security levels from a background
 * worker. Once both finish, the configurator is filled on the Swing event thread. A static map
 * keyed by the view's folder path tracks open windows, so opening a view again raises its existing
 * window. Closing the window removes that entry and its event-bus subscription, and applying sends
 * the edited config through the view's adapter.
 */
package com.garvozo.perspective.designer.workspace.permissions;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.worker.SecurityLevelsWorker;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.events.EditorShutdownEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class ViewPermissionsEditorFrame extends AbstractEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(800, 600);

    /**
     * Holds at most one frame per view folder path. Only openEditor adds entries, and only
     * onWindowClosed removes them.
     */
    private static final Map<String, ViewPermissionsEditorFrame> FRAMES = new HashMap<>();

    private final ViewResourceEditor vre;
    private final PermissionsConfigurator permissionsConfigurator;

    private ViewPermissionsEditorFrame(ViewResourceEditor vre) {
        super(vre.getContext().getFrame(), PREF_SIZE);
        this.vre = vre;

        setTitle(BundleUtil.i18n("perspective.ViewPermissions.EditorTitle", vre.getName()));
        // Registering lets onEditorShutdown react when the view's editor shuts down.
        // onWindowClosed undoes the registration.
        vre.getEventBus().register(this);

        permissionsConfigurator = new PermissionsConfigurator();
        permissionsConfigurator.setBackground(GRAY1);
        // Stays hidden until both loads finish, so the user never sees a configurator that has not
        // been filled yet.
        permissionsConfigurator.setVisible(false);

        PerspectiveModuleRpc perspectiveRpc = DesignerHook.get(vre.getContext()).getRpc();

        CompletableFuture<PermissionsConfig> permissionsConfigFuture = vre.getBridge()
            .getViewPermissions();

        // The worker completes this future through its callback with the levels it receives.
        CompletableFuture<ImmutableCollection<SecurityLevelConfig>> systemSecurityLevelsFuture =
            new CompletableFuture<>();

        new SecurityLevelsWorker(
            perspectiveRpc,
            systemSecurityLevelsFuture::complete
        ).execute();

        // allOf completes once both futures are done, whether they succeed or fail. Passing
        // invokeLater as the executor runs the callback, and so every Swing update in it, on the
        // event thread.
        CompletableFuture.allOf(
            permissionsConfigFuture,
            systemSecurityLevelsFuture
        ).whenCompleteAsync(
            (v, t) -> {

                ImmutableCollection<SecurityLevelConfig> systemSecurityLevels;

                try {
                    // A failed level lookup does not stop the editor; it carries on with an empty
                    // set of system levels.
                    systemSecurityLevels = systemSecurityLevelsFuture.get();
                } catch (Exception ex) {
                    LogUtil.getLogger("ViewPermissionsEditorFrame")
                        .warn("Unable to get security levels", ex);
                    systemSecurityLevels = ImmutableSet.of();
                }

                PermissionsConfig permissionsConfig;

                try {
                    permissionsConfig = permissionsConfigFuture.get();
                } catch (Exception ex) {
                    LogUtil.getLogger("ViewPermissionsEditorFrame")
                        .warn("Unable to get view permissions", ex);
                    // Without the view's real permissions there is nothing safe to edit, so the
                    // frame closes instead of offering values that applying would write back.
                    doCancel();
                    return;
                }

                permissionsConfigurator.reset(
                    systemSecurityLevels,
                    permissionsConfig.getSecurityLevels()
                );

                // The box is checked only for the AllOf type. AnyOf or any other type leaves it
                // unchecked, and doApply then saves it as AnyOf.
                permissionsConfigurator.setAllOf(
                    PermissionsConfig.Type.AllOf.equals(permissionsConfig.getType())
                );

                permissionsConfigurator.setVisible(true);
            },
            SwingUtilities::invokeLater
        );

        JLabel header = new AntialiasLabel(BundleUtil.i18n("perspective.ViewPermissions.HeaderTitle"));
        header.setFont(TITLE);
        header.setForeground(GRAY4);

        // The html prefix makes the JLabel render the bundle text as HTML rather than as plain
        // text.
        JLabel blurb = new JLabel("<html><p>"
            + BundleUtil.i18n("perspective.ViewPermissions.HeaderBlurb")
        );

        JPanel top = new JPanel(new MigLayout());
        top.setOpaque(false);
        // A one-pixel line along the bottom edge only separates the header from the editing area.
        top.setBorder(new MatteBorder(0, 0, 1, 0, GRAY3));

        top.add(header, "growx, wrap");
        top.add(blurb, "push, grow");

        JPanel subPanel = new JPanel(new MigLayout("ins 16"));
        subPanel.add(permissionsConfigurator, "push, grow");
        subPanel.setBackground(GRAY1);

        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(GRAY1);

        main.add(top, BorderLayout.NORTH);
        main.add(subPanel, BorderLayout.CENTER);
        main.add(createBottomButtonPanel(), BorderLayout.SOUTH);

        setContentPane(main);
    }

    public static void openEditor(ViewResourceEditor vre) {

        String path = vre.getResourcePath().getFolderPath();

        // A second open for the same folder path restores the existing frame from its minimized
        // state and brings it to the front instead of building another.
        if (FRAMES.containsKey(path)) {
            ViewPermissionsEditorFrame frame = FRAMES.get(path);
            frame.setExtendedState(JFrame.NORMAL);
            frame.toFront();
        } else {
            FRAMES.put(path, new ViewPermissionsEditorFrame(vre));
        }
    }

    @Subscribe
    public void onEditorShutdown(EditorShutdownEvent event) {
        // Discards the edits instead of applying them when the view's editor shuts down.
        doCancel();
    }

    @Override
    protected void doApply() {
        // Mirrors the load step: a checked box maps back to AllOf, and an unchecked one to AnyOf.
        PermissionsConfig.Type type = permissionsConfigurator.isAllOf() ?
            PermissionsConfig.Type.AllOf :
            PermissionsConfig.Type.AnyOf;

        ImmutableCollection<SecurityLevelConfig> securityLevels = permissionsConfigurator
            .getSelectedSecurityLevels();

        PermissionsConfig permissionsConfig = PermissionsConfig.of(
            type,
            securityLevels
        );

        // Sends the rebuilt config through the view's design adapter rather than writing it to the
        // view here.
        vre.getAdapter()
            .alterViewPermissions(permissionsConfig);
    }

    @Override
    protected void onWindowClosed() {
        vre.getEventBus().unregister(this);
        // The key is the same folder path that openEditor used, so the next open for this view
        // builds a fresh frame.
        FRAMES.remove(vre.getResourcePath().getFolderPath());
    }

}

/*
 * Opens one window per view for editing which security levels may access that view. The static map
 * keyed by the view's folder path holds the open windows: openEditor raises an existing one or
 * builds a new one, and the close hook removes the entry. The constructor fetches the view's
 * current permissions and the system's security levels in parallel, and fills and shows the
 * configurator only after both finish. doApply turns the configurator's state back into a
 * PermissionsConfig and hands it to the view's adapter. An editor shutdown event cancels the
 * window.
 */
package com.garvozo.perspective.designer.workspace.permissions;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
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
     * Entries are added only in openEditor and removed only in onWindowClosed, so each folder path
     * maps to at most one open window.
     */
    private static final Map<String, ViewPermissionsEditorFrame> FRAMES = new HashMap<>();

    private final ViewResourceEditor vre;
    private final PermissionsConfigurator permissionsConfigurator;

    private ViewPermissionsEditorFrame(ViewResourceEditor vre) {
        super(vre.getContext().getFrame(), PREF_SIZE);
        this.vre = vre;

        setTitle(BundleUtil.i18n("perspective.ViewPermissions.EditorTitle", vre.getName()));

        // This subscription lets onEditorShutdown receive events; it is undone in onWindowClosed
        // so the bus stops referencing a closed window.
        vre.getEventBus().register(this);

        permissionsConfigurator = new PermissionsConfigurator();
        permissionsConfigurator.setBackground(GRAY1);
        // The configurator stays hidden until the async handler has filled it, so the user never
        // sees it with empty data.
        permissionsConfigurator.setVisible(false);

        PerspectiveModuleRpc perspectiveRpc = ModuleRPCFactory.create(
            "com.garvozo.perspective",
            PerspectiveModuleRpc.class
        );

        CompletableFuture<PermissionsConfig> permissionsConfigFuture = vre.getBridge().getViewPermissions();
        CompletableFuture<ImmutableCollection<SecurityLevelConfig>> systemSecurityLevelsFuture = new CompletableFuture<>();
        // The worker's callback completes this future with the system security levels.
        new SecurityLevelsWorker(perspectiveRpc, systemSecurityLevelsFuture::complete).execute();

        // This waits for both the permissions fetch and the security-level fetch. The handler runs
        // on the Swing event thread because of the invokeLater executor. A failed level fetch
        // falls back to an empty set of levels; a failed permissions fetch closes the frame.
        CompletableFuture.allOf(permissionsConfigFuture, systemSecurityLevelsFuture)
            .whenCompleteAsync(
                (v, t) -> {
                    ImmutableCollection<SecurityLevelConfig> systemSecurityLevels;
                    try {
                        // allOf has already completed here, so get returns at once or throws if
                        // this fetch failed.
                        systemSecurityLevels = systemSecurityLevelsFuture.get();
                    } catch (Exception ex) {
                        LogUtil.getLogger("ViewPermissionsEditorFrame").warn("Unable to get security levels", ex);
                        systemSecurityLevels = ImmutableSet.of();
                    }

                    PermissionsConfig permissionsConfig;
                    try {
                        permissionsConfig = permissionsConfigFuture.get();
                    } catch (Exception ex) {
                        LogUtil.getLogger("ViewPermissionsEditorFrame").warn("Unable to get view permissions", ex);
                        // Without the view's real permissions, applying would write other values
                        // back, so the frame closes instead.
                        doCancel();
                        return;
                    }

                    // The full system list supplies the choices, and the view's stored levels
                    // become the initial selection.
                    permissionsConfigurator.reset(systemSecurityLevels, permissionsConfig.getSecurityLevels());
                    // Calling equals on the constant gives false for any other type, including a
                    // null type, so those cases show as any-of.
                    permissionsConfigurator.setAllOf(PermissionsConfig.Type.AllOf.equals(permissionsConfig.getType()));
                    permissionsConfigurator.setVisible(true);
                },
                SwingUtilities::invokeLater
            );

        var header = new AntialiasLabel(BundleUtil.i18n("perspective.ViewPermissions.HeaderTitle"));
        header.setFont(TITLE);
        header.setForeground(GRAY4);

        // The "<html><p>" prefix makes the JLabel render HTML, which lets the long blurb wrap.
        var blurb = new JLabel("<html><p>" + BundleUtil.i18n("perspective.ViewPermissions.HeaderBlurb"));

        var top = new JPanel(new MigLayout());
        top.setOpaque(false);
        // A one-pixel bottom line separates the header area from the configurator.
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

        // For example, a second open request for the same folder path reuses the existing window
        // instead of creating a duplicate.
        if (FRAMES.containsKey(path)) {
            ViewPermissionsEditorFrame frame = FRAMES.get(path);
            // Restoring the NORMAL state un-minimizes the window before it is brought to the
            // front.
            frame.setExtendedState(JFrame.NORMAL);
            frame.toFront();
        } else {
            FRAMES.put(path, new ViewPermissionsEditorFrame(vre));
        }
    }

    @Subscribe
    public void onEditorShutdown(EditorShutdownEvent event) {
        doCancel();
    }

    @Override
    protected void doApply() {
        // This is the inverse of the mapping in the constructor: the checked state means AllOf,
        // and anything else is written as AnyOf.
        PermissionsConfig.Type type = permissionsConfigurator.isAllOf()
            ? PermissionsConfig.Type.AllOf
            : PermissionsConfig.Type.AnyOf;

        var securityLevels = permissionsConfigurator.getSelectedSecurityLevels();

        PermissionsConfig permissionsConfig = PermissionsConfig.of(type, securityLevels);
        vre.getAdapter().alterViewPermissions(permissionsConfig);
    }

    @Override
    protected void onWindowClosed() {
        vre.getEventBus().unregister(this);
        // The map is keyed by the same folder path that openEditor used, so the next open for this
        // view builds a fresh window.
        FRAMES.remove(vre.getResourcePath().getFolderPath());
    }

}

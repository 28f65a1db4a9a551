/*
 * Combo box of theme names fetched through a module RPC interface on a background worker. When the
 * fetch finishes, the item list is replaced on the event thread, the remembered starting theme is
 * selected again, and a completion callback supplied by the caller runs.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModuleRpc;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JComboBox;
import javax.swing.SwingWorker;

public class ThemeSelector extends JComboBox<String> {

    private final PerspectiveModuleRpc perspectiveRpc;
    private final LoggerEx log;

    private String startingTheme = "";


    public ThemeSelector(@Nonnull LoggerEx log, @Nullable PerspectiveModuleRpc rpc) {
        this.log = log;

        // A supplied RPC instance is used as given; otherwise one is created for the module id.
        perspectiveRpc = rpc != null ? rpc : ModuleRPCFactory.create(
            "com.garvozo.perspective",
            PerspectiveModuleRpc.class);

        setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.ThemeSelector.Tooltip"));
    }

    public void updateThemes(Runnable completion) {
        new AvailableThemesWorker(completion).execute();
    }

    public void setStartingTheme(String theme) {
        startingTheme = theme;
        // Selecting now only takes effect if the theme is already listed, since a non-editable
        // combo box ignores items that are not in its model. The stored value is selected again
        // after each reload.
        setSelectedItem(theme);
    }

    public String getSelectedTheme() {
        // Returns null when nothing is selected.
        return (String) getSelectedItem();
    }

    private class AvailableThemesWorker extends SwingWorker<List<String>, Object> {

        private Runnable completion;

        AvailableThemesWorker(Runnable completion) {
            this.completion = completion;
        }

        @Override
        protected List<String> doInBackground() {
            // Runs off the event thread, so the RPC call does not block the UI.
            return perspectiveRpc.getAllAvailableThemes();
        }

        private void initializeThemeSelector(List<String> availableThemes) {
            // Refresh the theme list (in case new theme files were added or existing ones deleted)
            removeAllItems();
            for (String t : availableThemes)
                addItem(t);

            // Select the project's configured theme
            setSelectedItem(startingTheme);
            // Runs only after a successful load. If get() throws, the error is logged and
            // completion is skipped, and an exception thrown by completion itself is also caught
            // and logged in done.
            completion.run();
        }

        @Override
        protected void done() {
            // done() runs on the event thread, so the combo's items can safely be changed here.
            try {
                initializeThemeSelector(get());
            } catch (Exception e) {
                log.error("Error occurred while attempting to initialize theme selector", e);
            }
        }

    }

}

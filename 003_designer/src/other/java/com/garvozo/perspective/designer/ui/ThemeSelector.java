/*
 * A combo box of theme names fetched over RPC on a SwingWorker. updateThemes starts a fetch, and
 * when it succeeds the items are replaced, the starting theme is selected again and the caller's
 * completion runs on the event thread. The starting theme is kept in a field, so a refill restores
 * it. A failed fetch is only logged.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.rpc.PerspectiveModuleRpc;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingWorker;

import org.jspecify.annotations.NonNull;

public class ThemeSelector extends JComboBox<String> {
    private final PerspectiveModuleRpc perspectiveRpc;
    private final LoggerEx log;
    /**
     * This is "" until setStartingTheme is called, and it is reapplied after each refill.
     */
    private String startingTheme = "";

    public ThemeSelector(@NonNull LoggerEx log, @NonNull PerspectiveModuleRpc rpc) {
        this.log = log;
        this.perspectiveRpc = rpc;

        setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Props.ThemeSelector.Tooltip"));
    }

    /**
     * Each call runs a new worker. The completion runs only when the fetch succeeds and does not
     * run if it fails.
     */
    public void updateThemes(Runnable completion) {
        (new AvailableThemesWorker(completion)).execute();
    }

    public void setStartingTheme(String theme) {
        startingTheme = theme;
        // The theme is also remembered in startingTheme, so if it is not yet in the list it can
        // still be selected after the next refill.
        setSelectedItem(theme);
    }

    public String getSelectedTheme() {
        return (String) getSelectedItem();
    }

    private class AvailableThemesWorker extends SwingWorker<List<String>, Object> {
        private Runnable completion;

        AvailableThemesWorker(Runnable completion) {
            this.completion = completion;
        }

        @Override
        protected List<String> doInBackground() {
            // Runs on a worker thread, keeping the RPC call off the event thread.
            return perspectiveRpc.getAllAvailableThemes();
        }

        private void initializeThemeSelector(List<String> availableThemes) {
            removeAllItems();

            for (String t : availableThemes) {
                addItem(t);
            }

            // removeAllItems drops the old selection, so the starting theme is selected again
            // before the completion runs.
            setSelectedItem(startingTheme);
            completion.run();
        }

        @Override
        protected void done() {
            // done runs on the event thread, and get rethrows any failure from doInBackground.
            // That exception is logged, and the completion is skipped.
            try {
                initializeThemeSelector(get());
            } catch (Exception e) {
                log.error("Error occurred while attempting to initialize theme selector",e);
            }
        }
    }
}

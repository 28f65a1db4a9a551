/*
 * Swing panel for the workspace root configuration page. init builds a SessionPropsAdapter and
 * adds a header, a pages panel and a recently-modified panel in a MigLayout. commit, shutdown and
 * getAdapter forward to the adapter, and each copes with it being null.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WorkspaceRootConfig extends JPanel {

    private SessionPropsAdapter adapter;

    private ViewWorkspace workspace;

    public WorkspaceRootConfig(ViewWorkspace workspace) {
        super(new MigLayout("ins 0, gap 0"));
        this.workspace = workspace;
    }

    public void commit() {
        // The adapter is null before init or when its construction threw, so both commit and
        // shutdown are no-ops then.
        if (adapter != null) { adapter.commit(); }
    }

    @Nullable
    public DesignAdapter getAdapter() {
        return adapter;
    }

    public void shutdown() {
        if (adapter != null) { adapter.shutdown(); }
    }

    public void init() {
        if (adapter == null) {
            try {
                adapter = new SessionPropsAdapter(workspace);
            } catch (Exception ex) {
                PerspectiveModule.getLogger("WorkspaceRootConfig").error("Unable to set up session props adapter", ex);
            }

            // The header spans the full width and wraps. The pages panel grows in both directions,
            // and the recently-modified panel starts a new row and takes no space while hidden.
            add(new ConfigHeader(workspace), "pushx, grow, wrap");

            add(new PagesConfigPanel(workspace), "push, grow");

            add(new RecentlyModified(workspace), "newline, pushx, growx, hidemode 3");
        }
    }
}

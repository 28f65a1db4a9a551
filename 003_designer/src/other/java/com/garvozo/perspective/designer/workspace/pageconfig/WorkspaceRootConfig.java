/*
 * Swing panel for the workspace root configuration, laid out with MigLayout. init creates the
 * session props adapter once and adds the header, pages and recently-modified panels; commit and
 * shutdown forward to the adapter only when it exists.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class WorkspaceRootConfig extends JPanel
{
    private SessionPropsAdapter adapter;
    private ViewWorkspace workspace;

    public WorkspaceRootConfig(ViewWorkspace workspace)
    {
        super(new MigLayout("ins 0, gap 0"));
        this.workspace = workspace;
    }

    public void commit()
    {
        if (adapter != null) {
            adapter.commit();
        }
    }

    @Nullable
    public DesignAdapter getAdapter()
    {
        return adapter;
    }

    public void shutdown()
    {
        if (adapter != null) {
            adapter.shutdown();
        }
    }

    public void init()
    {
        // If adapter construction fails, the error is logged and adapter stays null, so commit,
        // shutdown and getAdapter do nothing or return null.
        if (adapter == null) {
            try {
                adapter = new SessionPropsAdapter(workspace);
            }
            catch (Exception ex) {
                PerspectiveModule.getLogger("WorkspaceRootConfig")
                    .error("Unable to set up session props adapter", ex);
            }

            add(new ConfigHeader(workspace), "pushx, grow, wrap");
            add(new PagesConfigPanel(workspace), "push, grow");
            // hidemode 3 lets this panel take no space when hidden; the header above wraps so the
            // pages panel fills the remaining area.
            add(new RecentlyModified(workspace), "newline, pushx, growx, hidemode 3");
        }
    }
}

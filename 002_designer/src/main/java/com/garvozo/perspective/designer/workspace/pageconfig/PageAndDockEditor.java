package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor of one row of the page configuration list, drawn like the page itself: the page
 * properties in the middle and a docked view editor on each of the four sides. A page shows the
 * shared docked views of a side next to its own.
 */
public class PageAndDockEditor extends JPanel {

    private final PagePropertiesEdit properties;

    public PageAndDockEditor(ViewWorkspace workspace, EditablePageConfig config, EditablePageConfig sharedConfig) {
        super(new BorderLayout());
        // Not opaque, so the parent's background shows through the gaps between the side editors.
        setOpaque(false);
        properties = new PagePropertiesEdit(workspace, config);
        add(properties, BorderLayout.CENTER);
        // Each side editor gets both this row's config and the shared config, so it can show the
        // shared views beside the page's own.
        add(new DockSideEditor(workspace, DockSide.top, config, sharedConfig), BorderLayout.NORTH);
        add(new DockSideEditor(workspace, DockSide.bottom, config, sharedConfig), BorderLayout.SOUTH);
        add(new DockSideEditor(workspace, DockSide.left, config, sharedConfig), BorderLayout.WEST);
        add(new DockSideEditor(workspace, DockSide.right, config, sharedConfig), BorderLayout.EAST);
    }

    /**
     * Null for the shared docks row, which has no URL.
     */
    public JTextField getUrlField() {
        return properties.getPageUrlField();
    }
}

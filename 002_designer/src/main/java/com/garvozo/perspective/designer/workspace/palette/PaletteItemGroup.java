/*
 * Coordinates selection across the list-style palette trees and turns a tree selection into
 * component-tool activation in the active view editor. Items are registered per category through
 * add, which attaches a click listener and a selection listener to each. Selecting in one tree
 * clears every other registered tree. Clicking the same path again clears all of them and sends an
 * empty id to deactivate the tool.
 */
package com.garvozo.perspective.designer.workspace.palette;

import com.garvozo.perspective.common.api.PaletteEntry;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.palette.list.PaletteItem;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PaletteItemGroup {

    private final ViewWorkspace workspace;

    public PaletteItemGroup(ViewWorkspace workspace) {
        this.workspace = workspace;
    }

    /**
     * Maps a category name to the trees registered under it; the shown code only adds entries and
     * never removes them.
     */
    Map<String, List<PaletteItem>> group = new HashMap<>();

    /**
     * Path recorded by the previous click, compared by reference in mouseClicked.
     */
    private TreePath lastSelection;

    public void add(String category, PaletteItem item) {
        List<PaletteItem> items = group.get(category);
        if (items == null) {
            List<PaletteItem> newList = new ArrayList<>();
            newList.add(item);
            group.put(category, newList);
        } else {
            items.add(item);
        }
        // A second click on the same path acts as a toggle: it clears all trees, deactivates the
        // tool and resets lastSelection, so a third click starts over.
        item.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = item.getPathForLocation(e.getX(), e.getY());
                if (path == lastSelection) {
                    lastSelection = null;
                    clearSelection();
                    ViewResourceEditor activeViewEditor = workspace.getViewEditor();
                    if (activeViewEditor != null) {
                        activeViewEditor.getBridge().activateComponentTool("");
                    }
                } else {
                    lastSelection = path;
                }
            }
        });
        // Only new selections act here. When the lead path becomes null, for example after
        // clearSelection, the listener does nothing, so the clearing below does not trigger this
        // logic again.
        item.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                group.get(category)
                    .forEach(paletteItem -> {
                        if (paletteItem != item) {
                            paletteItem.clearSelection();
                        }
                    });
                group.entrySet()
                    .stream()
                    .filter(entry -> !category.equals(entry.getKey()))
                    .forEach(list -> list.getValue()
                        .forEach(JTree::clearSelection));

                ViewResourceEditor activeViewEditor = workspace.getViewEditor();

                if (activeViewEditor == null) {
                    return;
                }

                // Each tree node's user object is cast to PaletteEntry; its variant id goes to the
                // editor together with this item's component id.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                PaletteEntry entry = (PaletteEntry) node.getUserObject();

                String componentType = item.getComponentDescriptor().id();
                activeViewEditor.getBridge().activateComponentTool(componentType, entry.getVariantId());
            }
        });
    }

    /**
     * Clears every tree in every category.
     */
    public void clearSelection() {
        group.values()
            .forEach(items -> items.forEach(JTree::clearSelection));
    }
}

/*
 * Shows the project's view resources as a lazily loaded Swing tree of folders. The public
 * constructor starts at the root path of the view resource type. Each node, when its children are
 * first needed, browses its own folder in the project, sorts the resources with the
 * navigation-tree comparator, and turns folders into further folder nodes and view resources into
 * ViewTreeNode leaves. Any other resource type makes the whole load fail. The shared RENDERER
 * gives view leaves a view icon and keeps empty folders drawn as folders.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

import org.jspecify.annotations.Nullable;

public class ViewFolderTreeNode extends AbstractLazyLoadingTreeNode<TreeNode> {

    private final ResourceCollection project;
    private final ResourcePath folderPath;

    public ViewFolderTreeNode(ResourceCollection project) {
        // The top node has no parent, and its label is the name of that root path.
        this(null, project, ViewConfig.RESOURCE_TYPE.rootPath());
    }

    private ViewFolderTreeNode(ViewFolderTreeNode parent, ResourceCollection project, ResourcePath folderPath) {
        super(parent);

        this.project = project;
        this.folderPath = folderPath;
    }

    @Override
    public String toString() {
        return folderPath.getName();
    }

    @Override
    protected @Nullable List<TreeNode> loadChildren() {
        // A folder that browse reports as absent yields an empty child list rather than null.
        return project.browse(folderPath)
            .orElse(Collections.emptyList())
            .stream()
            .sorted(FolderNode.RESOURCE_COMPARATOR)
            .map(this::makeTreeNode)
            .collect(Collectors.toList());
    }

    private TreeNode makeTreeNode(Resource resource) {
        if (resource.isFolder()) {
            return new ViewFolderTreeNode(this, project, resource.getResourcePath());
        }

        if (ViewConfig.RESOURCE_TYPE.equals(resource.getResourceType())) {
            return new ViewTreeNode(this, project, resource);
        }
        // Thrown from inside the stream, so one unexpected resource stops the whole child load
        // instead of being skipped.
        throw new IllegalArgumentException("Unknown resource type: " + resource.getResourceType());
    }

    /**
     * Loaded once when the class initializes, scaled to 16 pixels, from an image found relative to
     * ViewWorkspace.
     */
    private static final Icon VIEW_ICON = IconUtil.getRootIconScaled(ViewWorkspace.class, "view-icon.png", 16);

    public static final TreeCellRenderer RENDERER = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {

            // The superclass call sets the text, colours and default icon; the branches below only
            // swap the icon.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof ViewTreeNode) {
                setIcon(VIEW_ICON);
            }
            else if (value instanceof ViewFolderTreeNode && leaf) {
                setIcon(getClosedIcon());
            }

            return this;
        }
    };
}

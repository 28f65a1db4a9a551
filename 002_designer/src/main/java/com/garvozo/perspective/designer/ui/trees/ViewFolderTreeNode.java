/*
 * Builds a tree of a project's view resources, starting at the root folder of the view resource
 * type. When expanded, each folder node browses its folder in the project, turning subfolders into
 * nested folder nodes and views into ViewTreeNode leaves. The shared RENDERER gives views a view
 * icon and draws empty folders with a closed folder icon.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

public class ViewFolderTreeNode extends AbstractLazyLoadingTreeNode<TreeNode> {
    private final Project project;
    private final ResourcePath folderPath;

    /**
     * Creates the parentless top node at the root path for view resources.
     */
    public ViewFolderTreeNode(Project project) {
        this(null, project, ViewConfig.RESOURCE_TYPE.rootPath());
    }

    private ViewFolderTreeNode(ViewFolderTreeNode parent, Project project, ResourcePath folderPath) {
        super(parent);
        this.project = project;
        this.folderPath = folderPath;
    }

    @Override
    public String toString() {
        return folderPath.getName();
    }

    @Nullable
    @Override
    protected List<TreeNode> loadChildren() {
        // A folder the project cannot browse yields an empty list. Otherwise the entries are
        // sorted with FolderNode's resource comparator before each is wrapped in a node.
        return project.browse(folderPath).orElse(Collections.emptyList()).stream().sorted(FolderNode.RESOURCE_COMPARATOR)
            .map(this::makeTreeNode).collect(Collectors.toList());
    }

    /**
     * Any non-folder resource that is not a view throws. The exception escapes loadChildren and
     * aborts loading the whole folder's children.
     */
    private TreeNode makeTreeNode(ProjectResource resource) {
        if (resource.isFolder()) {
            return new ViewFolderTreeNode(this, project, resource.getResourcePath());
        } else if (ViewConfig.RESOURCE_TYPE.equals(resource.getResourceType())) {
            return new ViewTreeNode(this, project, resource);
        } else {
            throw new IllegalArgumentException("Unknown resource type: " + resource.getResourceType());
        }
    }

    /**
     * Loaded once from resources next to ViewWorkspace and scaled to 16.
     */
    private static final Icon VIEW_ICON = IconUtil.getRootIconScaled(ViewWorkspace.class, "view-icon.png", 16);
    public static final TreeCellRenderer RENDERER = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof ViewTreeNode) {
                setIcon(VIEW_ICON);
            } else if (value instanceof ViewFolderTreeNode && leaf) {
                setIcon(getClosedIcon());
            }

            return this;
        }
    };
}

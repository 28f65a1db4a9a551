/*
 * Leaf for a single view resource in the view folder tree, labelled with the resource name.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.DefaultLeafNode;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;

public class ViewTreeNode extends DefaultLeafNode {

    private final Project project;
    private final ProjectResource resource;

    ViewTreeNode(ViewFolderTreeNode parent, Project project, ProjectResource resource) {
        super(parent);
        this.project = project;
        this.resource = resource;
    }

    @Override
    public String toString() {
        return resource.getResourceName();
    }

    /**
     * The view path is the resource's folder path, not its resource name.
     */
    public String getViewPath() {
        return resource.getFolderPath();
    }
}

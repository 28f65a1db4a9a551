/*
 * Leaf node for one view resource in the view folder tree; it is labelled with the resource name,
 * and getViewPath returns the resource's folder path rather than its name.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.DefaultLeafNode;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;

public class ViewTreeNode extends DefaultLeafNode {

    private final ResourceCollection project;
    private final Resource resource;

    ViewTreeNode(ViewFolderTreeNode parent, ResourceCollection project, Resource resource) {
        super(parent);
        this.project = project;
        this.resource = resource;
    }

    @Override
    public String toString() {
        return resource.getResourceName();
    }

    public String getViewPath() {
        return resource.getFolderPath();
    }

}

// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;

import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/** A folder of a tabbed workspace's resources in the project browser: the type's root or a sub-folder. */
public abstract class ResourceFolderNode extends FolderNode {
    protected final TabbedResourceWorkspace workspace;

    /** The root folder of the workspace's resource type. */
    protected ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace) {
        super(context, workspace.getDescriptor().getResourceType(), workspace.getDescriptor().getScope());
        this.workspace = workspace;
        setText(workspace.getDescriptor().getRootFolderText());
        setIcon(workspace.getDescriptor().getRootIcon());
    }

    /** A sub-folder standing for a folder resource. */
    protected ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource folder) {
        super(context, folder.getResourcePath(), workspace.getDescriptor().getScope());
        this.workspace = workspace;
        setText(folder.getResourceName());
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        workspace.addNewResourceActions(this, menu);
        // a resource folder's subclass adds its own popup actions to the menu; here they only learn the selection
        getPopupActions().forEach(action -> action.initialize(selection, this));
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * A folder of a tabbed workspace's resources in the project browser: the type's root or a sub-folder. It handles the
 * edit actions of the resources below it; its deletes and pastes are undone in its resource type's undo context, which
 * it selects when it is selected.
 */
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
        setupEditActions(paths, selection);
        menu.addSeparator();
        addEditActions(menu);
    }

    @Override
    public void onSelected() {
        UndoManager.getInstance().setSelectedContext(resourcePath.getResourceType());
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    /** Puts a copy of the selected nodes' resources (a folder's with those below it) on the clipboard. */
    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return createResourceCopy(AbstractResourceUndoAction.extractProjectResources(resourceNodes(selectedChildren)));
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        Transferable copy = doCopy(selectedChildren);
        doDelete(selectedChildren, DeleteReason.Cut);
        return copy;
    }

    /** Deletes the selected nodes' resources, closing without a commit each editor that has one of them open. */
    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        List<AbstractResourceNavTreeNode> nodes = resourceNodes(selectedChildren);
        AbstractResourceUndoAction.extractProjectResources(nodes).forEach(r -> workspace.close(r.getResourcePath(), false));
        ResourceDeleteAction delete = new ResourceDeleteAction(context, nodes, reason.getActionWordKey(),
            workspace.getDescriptor().getNounKey());
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, resourcePath.getResourceType());
        }
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return !ResourceTransferUtil.fromTransferable(data, resourcePath.getResourceType()).isEmpty();
    }

    /** Makes the clipboard's resources again, under a free name, in the selected folder, else in this one. */
    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data, boolean isDrop) {
        AbstractNavTreeNode target = selectedChildren.isEmpty() ? this : selectedChildren.get(0);
        ResourceFolderNode folder = target instanceof ResourceFolderNode ? (ResourceFolderNode) target : this;
        ResourcePasteAction paste = new ResourcePasteAction(context, target, folder,
            ResourceTransferUtil.fromTransferable(data, resourcePath.getResourceType()),
            BundleUtil.i18n(workspace.getDescriptor().getNounKey()));
        if (!paste.execute()) {
            return false;
        }
        UndoManager.getInstance().add(paste, resourcePath.getResourceType());
        folder.expand();
        return true;
    }

    private static List<AbstractResourceNavTreeNode> resourceNodes(List<? extends AbstractNavTreeNode> nodes) {
        return nodes.stream().filter(AbstractResourceNavTreeNode.class::isInstance)
            .map(AbstractResourceNavTreeNode.class::cast).collect(Collectors.toList());
    }
}

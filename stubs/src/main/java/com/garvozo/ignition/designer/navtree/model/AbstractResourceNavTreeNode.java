// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import java.util.List;
import java.util.Optional;
import javax.swing.JPopupMenu;

/** A project browser node that stands for one resource path of the open project. */
public abstract class AbstractResourceNavTreeNode extends AbstractNavTreeNode {
    protected final DesignerContext context;
    protected ResourcePath resourcePath;

    protected AbstractResourceNavTreeNode(DesignerContext context, ResourcePath resourcePath) {
        this.context = context;
        this.resourcePath = resourcePath;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public DesignerContext getContext() {
        return context;
    }

    private DesignableProject project() {
        return context == null ? null : context.getProject();
    }

    public Optional<ProjectResource> getProjectResource() {
        DesignableProject project = project();
        return project == null ? Optional.empty() : project.getResource(resourcePath);
    }

    public boolean isInherited() {
        DesignableProject project = project();
        return project != null && project.isInherited(resourcePath);
    }

    /** A local resource that hides one of a parent project; a stand-in project has no parent. */
    public boolean isOverridden() {
        return false;
    }

    /** True while the resource has unsaved changes; the stand-in saves nothing, so never. */
    public boolean isChanged() {
        return false;
    }

    protected void open() {
    }

    protected boolean isOpen() {
        return false;
    }

    public void commitIfOpen() {
    }

    @Override
    public void onDoubleClick() {
        open();
    }

    protected void onResourceModified(ProjectResource resource) {
    }

    /**
     * Selects the child node standing for the given path, when there is one; a path that none of the loaded children
     * stands for (a resource just created) loads them again first.
     */
    public void selectChild(ResourcePath path) {
        expand();
        AbstractNavTreeNode child = childFor(path);
        if (child == null) {
            recreate();
            child = childFor(path);
        }
        if (child != null) {
            child.select();
        }
    }

    private AbstractNavTreeNode childFor(ResourcePath path) {
        for (int i = 0; i < getChildCount(); i++) {
            AbstractNavTreeNode child = getChildAt(i);
            if (child instanceof AbstractResourceNavTreeNode
                && path.equals(((AbstractResourceNavTreeNode) child).getResourcePath())) {
                return child;
            }
        }
        return null;
    }

    /** A local resource other than its type's root can be renamed while no editor has it open. */
    @Override
    public boolean isEditable() {
        return !resourcePath.isRoot() && !isInherited() && !isOpen();
    }

    /** A selection of local resources other than their types' roots can be copied and deleted. */
    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return !selectedChildren.isEmpty() && selectedChildren.stream().allMatch(n -> n instanceof AbstractResourceNavTreeNode
            && !((AbstractResourceNavTreeNode) n).resourcePath.isRoot() && !((AbstractResourceNavTreeNode) n).isInherited());
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return canCopy(selectedChildren);
    }

    /**
     * Renames the resource in the project, with the resources below a folder: each is deleted and made again
     * under the new name, as the stand-in project allows. A name already taken is shown as an error.
     */
    @Override
    public void onEdit(String newTextValue) {
        DesignableProject project = project();
        ResourcePath renamed = resourcePath.getParent().getChild(newTextValue);
        if (project.getResource(renamed).isPresent()) {
            ErrorUtil.showError("A resource named '" + newTextValue + "' already exists");
            return;
        }
        List<ProjectResource> moved = AbstractResourceUndoAction.extractProjectResources(List.of(this));
        moved.forEach(r -> project.deleteResource(r.getResourcePath()));
        for (ProjectResource r : moved) {
            String below = r.getResourcePath().getFolderPath().substring(resourcePath.getFolderPath().length());
            project.createResource(r.toBuilder()
                .setResourcePath(new ResourcePath(renamed.getResourceType(), renamed.getFolderPath() + below)).build());
        }
    }

    /**
     * Makes an inherited resource local to this project; a stand-in project has no parent, so nothing
     * is ever inherited and the action has nothing to do.
     */
    protected final javax.swing.Action overrideAction = new javax.swing.AbstractAction(
        com.garvozo.ignition.common.BundleUtil.i18n("words.override")) {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
        }
    };

    protected void modifyOverrideAction(javax.swing.Action action) {
    }

    protected void addDeleteOrDiscardOverridesMenuItem(JPopupMenu menu) {
        if (deleteAction != null) {
            menu.add(deleteAction);
        }
    }

    protected void addRevertMenuItem(JPopupMenu menu) {
    }

    protected void addExportMenuItem(JPopupMenu menu) {
    }

    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
    }

    protected void addProtectMenuItem(JPopupMenu menu) {
    }

    protected void addDocumentationMenuItem(JPopupMenu menu) {
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.FolderNode (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A folder of the project browser: its children are the resources stored under its path. */
public abstract class FolderNode extends AbstractResourceNavTreeNode {
    /** Folders first, then by name. */
    public static final Comparator<ProjectResource> RESOURCE_COMPARATOR =
        Comparator.comparing((ProjectResource r) -> !r.isFolder())
            .thenComparing(ProjectResource::getResourceName, String.CASE_INSENSITIVE_ORDER);

    protected final int resourceScope;

    /** The root folder of a resource type. */
    protected FolderNode(DesignerContext context, ResourceType resourceType, int resourceScope) {
        this(context, resourceType.rootPath(), resourceScope);
    }

    protected FolderNode(DesignerContext context, ResourcePath path, int resourceScope) {
        super(context, path);
        this.resourceScope = resourceScope;
    }

    /** The node for one resource under this folder, or null to leave it out. */
    protected abstract AbstractNavTreeNode createChildNode(ProjectResource resource);

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        List<AbstractNavTreeNode> nodes = new ArrayList<>();
        DesignableProject project = context == null ? null : context.getProject();
        if (project != null) {
            project.browse(resourcePath).orElse(List.of()).stream()
                .sorted(RESOURCE_COMPARATOR)
                .map(this::createChildNode)
                .filter(Objects::nonNull)
                .forEach(nodes::add);
        }
        return nodes;
    }

    /**
     * Brings loaded children in line with the project (the host calls it after changes): the nodes that loadChildren()
     * gives again for a resource stay as they are, new resources get nodes, the nodes of removed ones go; sub-folders
     * likewise.
     */
    public void syncChildren() {
        DesignableProject project = context == null ? null : context.getProject();
        if (!childrenLoaded || project == null) {
            return;
        }
        Map<ResourcePath, AbstractNavTreeNode> old = new HashMap<>();
        children.stream().filter(c -> c instanceof AbstractResourceNavTreeNode)
            .forEach(c -> old.put(((AbstractResourceNavTreeNode) c).getResourcePath(), c));
        List<AbstractNavTreeNode> nodes = loadChildren();
        for (int i = 0; i < nodes.size(); i++) {
            AbstractNavTreeNode kept = nodes.get(i) instanceof AbstractResourceNavTreeNode
                ? old.remove(((AbstractResourceNavTreeNode) nodes.get(i)).getResourcePath()) : null;
            if (kept != null) {
                nodes.set(i, kept).uninstall();
            }
            nodes.get(i).parent = this;
        }
        old.values().forEach(AbstractNavTreeNode::uninstall);
        children = nodes;
        nodes.stream().filter(n -> n instanceof FolderNode).forEach(n -> ((FolderNode) n).syncChildren());
    }

    @Override
    public boolean isTopLevelNode() {
        return resourcePath == null || resourcePath.isRoot();
    }

    /** True when the clipboard holds one of the selected nodes' own resources. */
    protected boolean pastingOnSelf(List<? extends AbstractNavTreeNode> selectedChildren, Transferable data) {
        List<ProjectResource> pasted = ResourceTransferUtil.fromTransferable(data, resourcePath.getResourceType());
        return selectedChildren.stream()
            .filter(n -> n instanceof AbstractResourceNavTreeNode)
            .map(n -> ((AbstractResourceNavTreeNode) n).getResourcePath())
            .anyMatch(p -> pasted.stream().anyMatch(r -> r.getResourcePath().equals(p)));
    }

    protected Transferable createResourceCopy(List<ProjectResource> resources) {
        return ResourceTransferUtil.toTransferable(resources);
    }

    /** Creates a folder resource under the parent (the type's root when null). */
    public static class NewFolderAction extends AbstractNavTreeNode.PopupAction {
        protected final DesignerContext context;
        protected final ResourceType resourceType;
        protected final int scope;
        protected final ProjectResource parent;
        private final AbstractResourceNavTreeNode parentNode;

        public NewFolderAction(DesignerContext context, ResourceType resourceType, int scope, ProjectResource parent,
                               AbstractResourceNavTreeNode parentNode) {
            super("Actions.NewFolder", null);
            this.context = context;
            this.resourceType = resourceType;
            this.scope = scope;
            this.parent = parent;
            this.parentNode = parentNode;
        }

        public AbstractResourceNavTreeNode getParentNode() {
            return parentNode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ResourcePath folder = parent == null ? resourceType.rootPath() : parent.getResourcePath();
            ResourcePath path = folder.getChild("New Folder");
            context.getProject().createResource(
                ProjectResource.newBuilder().setResourcePath(path).setApplicationScope(scope).setFolder(true).build());
            if (parentNode != null) {
                parentNode.recreate();
                parentNode.selectChild(path);
            }
        }
    }

    /** Opens find/replace for the selected folders. */
    public abstract class FindReplaceAction extends AbstractNavTreeNode.PopupAction {
        protected final DesignerContext context = FolderNode.this.context;

        protected FindReplaceAction(String bundleKey) {
            super(bundleKey, null);
        }

        /** Expands the node and adds its children to the selection searched. */
        protected void expandAndAddToSelection(AbstractNavTreeNode node) {
            node.expand();
            List<AbstractNavTreeNode> widened = new ArrayList<>(selection);
            for (int i = 0; i < node.getChildCount(); i++) {
                widened.add(node.getChildAt(i));
            }
            selection = widened;
        }
    }
}

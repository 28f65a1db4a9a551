// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.List;

/** Deletes the resources of the nodes (folders with their contents); undo puts them back. */
public class ResourceDeleteAction extends AbstractResourceUndoAction {
    private final List<? extends AbstractResourceNavTreeNode> nodes;
    private final String actionWordKey;
    private final String nounKey;
    private List<ProjectResource> deleted = List.of();

    public ResourceDeleteAction(DesignerContext context, List<? extends AbstractResourceNavTreeNode> nodes,
                                String actionWordKey, String nounKey) {
        super(context);
        this.nodes = nodes;
        this.actionWordKey = actionWordKey;
        this.nounKey = nounKey;
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n(actionWordKey) + " " + BundleUtil.i18n(nounKey);
    }

    @Override
    public boolean execute() {
        if (deleted.isEmpty()) {
            deleted = extractProjectResources(nodes);
        }
        deleted.forEach(r -> project().deleteResource(r.getResourcePath()));
        return !deleted.isEmpty();
    }

    @Override
    public boolean undo() {
        deleted.forEach(project()::createResource);
        return !deleted.isEmpty();
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An undoable change to project resources. */
public abstract class AbstractResourceUndoAction implements UndoManager.UndoAction {
    protected final DesignerContext context;

    protected AbstractResourceUndoAction(DesignerContext context) {
        this.context = context;
    }

    protected Project project() {
        return context.getProject();
    }

    /** The resources of the nodes, a folder's together with every resource below it, each once. */
    public static List<ProjectResource> extractProjectResources(List<? extends AbstractResourceNavTreeNode> nodes) {
        Map<ResourcePath, ProjectResource> found = new LinkedHashMap<>();
        for (AbstractResourceNavTreeNode node : nodes) {
            Project project = node.getContext() == null ? null : node.getContext().getProject();
            if (project == null) {
                continue;
            }
            project.getResource(node.getResourcePath()).ifPresent(r -> found.put(r.getResourcePath(), r));
            for (ProjectResource r : project.getAllResources().values()) {
                if (isBelow(r.getResourcePath(), node.getResourcePath())) {
                    found.put(r.getResourcePath(), r);
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    static boolean isBelow(ResourcePath path, ResourcePath folder) {
        return path.getResourceType().equals(folder.getResourceType())
            && (folder.isRoot() ? !path.isRoot() : path.getFolderPath().startsWith(folder.getFolderPath() + "/"));
    }
}

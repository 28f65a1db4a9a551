// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.model.ResourcePasteAction (not in the repository).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies resources into a folder node. Each top-level resource keeps its name unless the folder
 * already holds it, when the name format (e.g. "_%s") is applied until it is free; resources below a
 * copied folder follow it. Undo deletes the copies.
 */
public class ResourcePasteAction extends AbstractResourceUndoAction {
    private final AbstractNavTreeNode target;
    private final AbstractResourceNavTreeNode parent;
    private final List<ProjectResource> resources;
    private final String noun;
    private String nameFormat = "%s_copy";
    private final List<ResourcePath> created = new ArrayList<>();

    public ResourcePasteAction(DesignerContext context, AbstractNavTreeNode target, AbstractResourceNavTreeNode parent,
                               List<ProjectResource> resources, String noun) {
        super(context);
        this.target = target;
        this.parent = parent;
        this.resources = resources;
        this.noun = noun;
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("words.paste") + " " + noun;
    }

    @Override
    public boolean execute() {
        created.clear();
        ResourcePath folder = parent.getResourcePath();
        for (ProjectResource top : resources) {
            if (hasParentIn(top)) {
                continue;
            }
            String name = top.getResourcePath().getName();
            while (project().getResource(folder.getChild(name)).isPresent()) {
                name = String.format(nameFormat, name);
            }
            ResourcePath newTop = folder.getChild(name);
            for (ProjectResource r : resources) {
                ResourcePath path = r.getResourcePath();
                ResourcePath copyPath;
                if (path.equals(top.getResourcePath())) {
                    copyPath = newTop;
                } else if (isBelow(path, top.getResourcePath())) {
                    String rest = path.getFolderPath().substring(top.getResourcePath().getFolderPath().length() + 1);
                    copyPath = new ResourcePath(newTop.getResourceType(), newTop.getFolderPath() + "/" + rest);
                } else {
                    continue;
                }
                project().createResource(r.toBuilder().setResourcePath(copyPath).build());
                created.add(copyPath);
            }
        }
        return !created.isEmpty();
    }

    private boolean hasParentIn(ProjectResource resource) {
        for (ProjectResource other : resources) {
            if (other != resource && isBelow(resource.getResourcePath(), other.getResourcePath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean undo() {
        created.forEach(project()::deleteResource);
        return !created.isEmpty();
    }
}

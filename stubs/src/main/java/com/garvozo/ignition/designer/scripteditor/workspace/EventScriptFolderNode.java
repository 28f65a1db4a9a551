// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * The project browser folder of an event script type that holds many named scripts (one resource
 * each). Its children are the type's resources; its menu adds a new script made from the default content.
 */
public class EventScriptFolderNode extends AbstractResourceNavTreeNode {
    protected final TabbedResourceWorkspace workspace;
    protected final ResourceType resourceType;
    protected final int scope;
    protected Icon newResourceIcon;
    private final Supplier<Consumer<ResourceBuilder>> defaultResource;

    public EventScriptFolderNode(TabbedResourceWorkspace workspace, ResourceType resourceType, String titleKey, int scope,
                                 Supplier<Consumer<ResourceBuilder>> defaultResource) {
        super(workspace.getContext(), resourceType.rootPath());
        this.workspace = workspace;
        this.resourceType = resourceType;
        this.scope = scope;
        this.defaultResource = defaultResource;
        setName(resourceType.getTypeId());
        setText(BundleUtil.i18n(titleKey));
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        List<AbstractNavTreeNode> kids = new ArrayList<>();
        DesignableProject project = context.getProject();
        if (project != null) {
            for (Resource resource : project.getResourcesOfType(resourceType)) {
                if (!resource.isFolder()) {
                    kids.add(new ScriptNode(resource.getResourcePath()));
                }
            }
        }
        return kids;
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        menu.add(new NewScriptAction());
    }

    /** Adds a script resource named "new-script" (or "new-script-N" when taken) and opens it. */
    public ResourcePath createNewScript() {
        DesignableProject project = context.getProject();
        if (project == null) {
            return null;
        }
        ResourcePath path = resourceType.childPath("new-script");
        for (int i = 1; project.getResource(path).isPresent(); i++) {
            path = resourceType.childPath("new-script-" + i);
        }
        ResourceBuilder builder = Resource.newBuilder().setResourcePath(path).setApplicationScope(scope);
        defaultResource.get().accept(builder);
        project.createOrModify(path, builder::copyTo);
        recreate();
        workspace.open(path);
        return path;
    }

    private class NewScriptAction extends PopupAction {
        NewScriptAction() {
            super("words.new", newResourceIcon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            createNewScript();
        }
    }

    /** One script of the folder; opening it opens its editor tab. */
    public class ScriptNode extends AbstractResourceNavTreeNode {
        ScriptNode(ResourcePath path) {
            super(EventScriptFolderNode.this.context, path);
            setName(path.getName());
            setIcon(newResourceIcon);
        }

        @Override
        protected void open() {
            workspace.open(resourcePath);
        }

        @Override
        protected boolean isOpen() {
            return workspace.isOpen(resourcePath);
        }
    }
}

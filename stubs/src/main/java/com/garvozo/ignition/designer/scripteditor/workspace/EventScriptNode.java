// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.workspace.EventScriptNode (not in the repository).
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * The project browser node of a single event script resource. Opening it makes the resource from
 * its default content when the project lacks it, then opens its editor tab.
 */
public class EventScriptNode extends AbstractResourceNavTreeNode {
    protected final TabbedResourceWorkspace workspace;
    private final Supplier<Consumer<ResourceBuilder>> defaultResource;

    public EventScriptNode(TabbedResourceWorkspace workspace, ResourcePath resourcePath, Icon icon, String titleKey,
                           Supplier<Consumer<ResourceBuilder>> defaultResource) {
        super(workspace.getContext(), resourcePath);
        this.workspace = workspace;
        this.defaultResource = defaultResource;
        setName(resourcePath.getResourceType().getTypeId());
        setText(BundleUtil.i18n(titleKey));
        setIcon(icon);
    }

    @Override
    protected void open() {
        DesignableProject project = context.getProject();
        if (project == null) {
            return;
        }
        if (project.getResource(resourcePath).isEmpty()) {
            ResourceBuilder builder = Resource.newBuilder().setResourcePath(ResourcePath.of(resourcePath));
            defaultResource.get().accept(builder);
            project.createOrModify(resourcePath, builder::copyTo);
        }
        workspace.open(resourcePath);
    }

    @Override
    protected boolean isOpen() {
        return workspace.isOpen(resourcePath);
    }
}

/*
 * Navigation tree entry for the project's session event scripts, bound to the system events
 * resource at an empty path. Opening it shows the session event dialog held by the DesignerHook,
 * and the node's own text cannot be edited. Delete is offered only when the resource is
 * overridden. Deleting first closes the dialog, then runs a ResourceDeleteAction and registers it
 * for undo only if it succeeded.
 */
package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.DesignerHook;

import java.util.List;

import javax.swing.JPopupMenu;

public class SessionEventScriptNode extends AbstractResourceNavTreeNode {

    private final DesignerHook perspective;

    public SessionEventScriptNode(DesignerHook perspective, DesignerContext context) {
        // The empty name in the path points at the resource of that type itself rather than at a
        // named child.
        super(context, new ResourcePath(SystemEventsConfig.RESOURCE_TYPE, ""));
        setName("SessionEventScripts");
        setText(BundleUtil.get().getString("perspective.SessionEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-client.png"));
        setTooltip(BundleUtil.get().getString("perspective.SessionEvents.Desc"));

        this.perspective = perspective;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected void open() {
        perspective.getSessionEventDialog().open();
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return isOverridden();
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        perspective.getSessionEventDialog().close();

        var delete = new ResourceDeleteAction(
            context, List.of(this),
            reason.getActionWordKey(), "perspective.SessionEvents.Name"
        );

        if (delete.execute()) {
            // Undo is registered under the resource type only when execute returns true, so a
            // delete that fails leaves the undo history unchanged.
            UndoManager.getInstance().add(delete, resourcePath.getResourceType());
        }
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // An inherited resource gets the default edit actions and an overridden one gets only
        // delete. A resource that is neither gets no edit actions from this node.
        if (isInherited()) {
            super.addEditActions(menu);
        } else if (isOverridden()) {
            menu.add(deleteAction);
        }
    }
}

/*
 * Shows one project stylesheet resource as a designer navigation-tree node with the fixed label
 * "stylesheet.css". The constructor sets its label, tooltip and starting icon, and the icon
 * getters return an edit or plain SVG image for the open and closed states. The context menu
 * offers either override or delete/discard actions, depending on whether the resource is
 * inherited, followed by a fixed set of general actions.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

public class StylesheetNode extends ResourceNode {

    protected StylesheetNode(
        @NotNull DesignerContext context,
        @NotNull ViewWorkspace workspace,
        @NotNull ProjectResource resource
    ) {
        super(context, workspace, resource);
        // Name and text use the same literal whatever resource is passed in.
        setName("stylesheet.css");
        setText("stylesheet.css");

        // This starts with the same image getClosedIcon returns, so a new node looks closed.
        setIcon(InteractiveSvgIcon.createIcon("/images/svgicons/" + "stylesheet.svg"));
        setTooltip(BundleUtil.i18n("perspective.StylesheetNode.Tooltip"));
    }

    @Override
    protected Icon getOpenIcon() {
        return InteractiveSvgIcon.createIcon("/images/svgicons/" + "stylesheet-edit.svg");
    }

    @Override
    protected Icon getClosedIcon() {
        return InteractiveSvgIcon.createIcon("/images/svgicons/" + "stylesheet.svg");
    }


    @Override
    protected void addEditActions(JPopupMenu menu) {
        // The two checks are mutually exclusive, so the menu holds either the override action or
        // the delete/discard item, never both.
        if (isInherited()) {
            menu.add(overrideAction);
            modifyOverrideAction(overrideAction);
        }

        // delete or discard any escape hatch edits.
        if (!isInherited()) {
            addDeleteOrDiscardOverridesMenuItem(menu);
        }

        // The separator splits the inheritance-dependent items above from the actions below, which
        // every node gets.
        menu.addSeparator();

        // Revert is a discard-and-reload like functionality
        addRevertMenuItem(menu);
        addExportMenuItem(menu);
        addOverrideEnabledMenuItem(menu);
        addProtectMenuItem(menu);
        addDocumentationMenuItem(menu);
    }


}

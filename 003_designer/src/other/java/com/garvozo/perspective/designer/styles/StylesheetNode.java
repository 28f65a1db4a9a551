/*
 * Shows the project's single stylesheet resource as a tree node named stylesheet.css. Its icon is
 * an edit-style SVG while the resource is open and the plain stylesheet SVG while closed. Its
 * popup menu keeps only the override, delete or discard, revert, export, override-enabled, protect
 * and documentation items.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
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
            @NotNull Resource resource
    ) {
        super(context, workspace, resource);
        // The node name and text are fixed, whatever the resource's own name is.
        setName("stylesheet.css");
        setText("stylesheet.css");
        setIcon(InteractiveSvgIcon.createIcon("/images/svgicons/stylesheet.svg"));
        setTooltip(BundleUtil.i18n("perspective.StylesheetNode.Tooltip"));
    }

    @Override
    protected Icon getOpenIcon() {
        return InteractiveSvgIcon.createIcon("/images/svgicons/stylesheet-edit.svg");
    }

    @Override
    protected Icon getClosedIcon() {
        return InteractiveSvgIcon.createIcon("/images/svgicons/stylesheet.svg");
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        if (isInherited()) {
            menu.add(overrideAction);
            modifyOverrideAction(overrideAction);
        }

        if (!isInherited()) {
            addDeleteOrDiscardOverridesMenuItem(menu);
        }
        menu.addSeparator();
        addRevertMenuItem(menu);
        addExportMenuItem(menu);
        addOverrideEnabledMenuItem(menu);
        addProtectMenuItem(menu);
        addDocumentationMenuItem(menu);
    }
}

/*
 * A leaf node for one style class resource. It shows the resource name, in italics when isChanged
 * is true at construction. It opens, checks and commits its editor through NamedStyleEditorFrame,
 * keyed by the resource path. It holds names to VALID_NAME_PATTERN both when renaming and in a
 * warning badge.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.annotation.Nonnull;

public class StyleClassNavTreeNode
    extends AbstractResourceNavTreeNode {

    /**
     * A single static badge is shared by every node whose name fails the pattern.
     */
    private static final Badge INVALID_NAME_BADGE =
        new Badge(IconUtil.getIcon("sign_warning"), BundleUtil.i18n("perspective.NamedStyles.InvalidNameBadge"));

    public StyleClassNavTreeNode(DesignerContext context, ProjectResource resource) {
        super(context, resource.getResourcePath());

        setName(resource.getResourceName());
        setText(resource.getResourceName());
        // The italic state is set once, here; nothing in this class updates it later.
        setItalic(isChanged());
        setIcon(NavTreeIcon.createIcon(ViewWorkspace.class, "style-icon.png"));
    }

    @Override
    protected boolean isOpen() {
        // The open state is looked up by resource path, so it follows the path rather than this
        // node instance.
        return NamedStyleEditorFrame.isOpen(resourcePath);
    }

    @Override
    public void commitIfOpen() {
        NamedStyleEditorFrame.commitIfOpen(this.resourcePath);
    }

    @Override
    protected void open() {
        // Nothing opens when the resource is no longer in the project.
        getProjectResource()
            .ifPresent(resource -> NamedStyleEditorFrame.openEditor(context, resource));
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);
        // A name that fails the pattern is still shown, but with the warning badge added after the
        // inherited badges; renames to such names are refused by isValidName below.
        if (!StyleClassConfig.VALID_NAME_PATTERN.matcher(getName()).matches()) {
            renderer.addBadge(INVALID_NAME_BADGE);
        }
    }

    @Override
    public boolean isValidName(@Nonnull String aName) {
        return StyleClassConfig.VALID_NAME_PATTERN.matcher(aName).matches();
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("perspective.NamedStyles.InvalidName", attemptedName);
    }
}

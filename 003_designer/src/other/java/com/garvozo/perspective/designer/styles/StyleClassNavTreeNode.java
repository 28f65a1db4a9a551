/*
 * Shows one style class resource as a leaf in the navigation tree. Opening, committing and the
 * open check all go to the named style editor frame, looked up by this node's resource path. Names
 * that fail the style class pattern get a warning badge and are rejected on rename.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.annotation.Nonnull;

public class StyleClassNavTreeNode extends AbstractResourceNavTreeNode {
    /**
     * Built once and shared by every leaf node.
     */
    private static final Badge INVALID_NAME_BADGE = new Badge(IconUtil.getIcon("sign_warning"),
                                                              BundleUtil.i18n("perspective.NamedStyles.InvalidNameBadge"));

    public StyleClassNavTreeNode(DesignerContext context, Resource resource) {
        super(context, resource.getResourcePath());
        setName(resource.getResourceName());
        setText(resource.getResourceName());
        // The italic state is taken from the change flag when the node is constructed.
        setItalic(isChanged());
        setIcon(NavTreeIcon.createIcon(ViewWorkspace.class, "style-icon.png"));
    }

    @Override
    protected boolean isOpen() {
        return NamedStyleEditorFrame.isOpen(resourcePath);
    }

    @Override
    public void commitIfOpen() {
        NamedStyleEditorFrame.commitIfOpen(resourcePath);
    }

    @Override
    protected void open() {
        // Does nothing if the resource is no longer present in the project.
        getProjectResource().ifPresent((resource) -> {
            NamedStyleEditorFrame.openEditor(context, resource);
        });
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);
        // A resource whose stored name fails the pattern still gets a node; the badge marks it, in
        // addition to any badges the base class adds.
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

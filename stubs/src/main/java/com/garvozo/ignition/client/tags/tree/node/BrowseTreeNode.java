// Stand-in for the host platform's com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode (not in the repository).
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the tag browse tree: a tag, folder or provider by its path, shown by its item name (a provider's path,
 * "[default]", by the provider's name); meta nodes (such as "loading") stand for no tag.
 */
public class BrowseTreeNode extends DefaultMutableTreeNode {
    private final TagPath tagPath;
    private final boolean metaNode;

    public BrowseTreeNode(TagPath tagPath, boolean metaNode) {
        super(tagPath == null ? "" : tagPath.toStringPartial().isEmpty() ? tagPath.getSource() : tagPath.getItemName());
        this.tagPath = tagPath;
        this.metaNode = metaNode;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public boolean isMetaNode() {
        return metaNode;
    }
}

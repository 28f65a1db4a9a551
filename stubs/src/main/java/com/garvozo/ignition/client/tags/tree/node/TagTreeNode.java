// Stand-in for the host platform's com.garvozo.ignition.client.tags.tree.node.TagTreeNode (not in the repository).
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.tree.DefaultMutableTreeNode;

/** A node of a tag browser tree: one tag, folder or type, known by its full path. */
public class TagTreeNode extends DefaultMutableTreeNode {
    private final Info info;
    private final TagObjectType tagType;

    public TagTreeNode(TagPath fullPath, TagObjectType tagType) {
        super(fullPath.getItemName());
        this.info = new Info(fullPath);
        this.tagType = tagType;
    }

    public TagObjectType getTagType() {
        return tagType;
    }

    public Info getInfo() {
        return info;
    }

    /** What the browser knows of the node. */
    public static class Info {
        private final TagPath fullPath;

        public Info(TagPath fullPath) {
            this.fullPath = fullPath;
        }

        public TagPath getFullPath() {
            return fullPath;
        }
    }
}

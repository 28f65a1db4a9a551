// Stand-in for the host platform's com.garvozo.ignition.designer.tags.tree.UnifiedBrowserTree (not in the repository).
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree of every browsable source by qualified path. The stand-in host's source is the tag manager of the
 * gateway that the stand-in designer runs in its JVM: its providers, folders and tags as {@link TagBrowserTree}
 * lists them, named as the history browse names them ("prov:default", "prov:default/tag:Line1", ...).
 */
public class UnifiedBrowserTree extends JTree {
    private final Set<String> providerFilter = new HashSet<>();

    /** A node of the tree; the path is empty for nodes that stand for no browsable item. */
    public static class Node implements TreeNode {
        private final String name;
        private final QualifiedPath path;
        private final List<Node> children = new ArrayList<>();
        private Node parent;

        public Node(String name, QualifiedPath path) {
            this.name = name;
            this.path = path;
        }

        public Optional<QualifiedPath> getPath() {
            return Optional.ofNullable(path);
        }

        @Override
        public TreeNode getChildAt(int childIndex) {
            return children.get(childIndex);
        }

        @Override
        public int getChildCount() {
            return children.size();
        }

        @Override
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public int getIndex(TreeNode node) {
            return children.indexOf(node);
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }

        @Override
        public boolean isLeaf() {
            return children.isEmpty();
        }

        @Override
        public Enumeration<? extends TreeNode> children() {
            return Collections.enumeration(children);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public UnifiedBrowserTree(DesignerContext context) {
        super(new DefaultTreeModel(new Node("root", null)));
        setRootVisible(false);
        setShowsRootHandles(true);
        reload();
    }

    /** Providers left out of the tree. */
    public void setProviderFilter(Set<String> providers) {
        providerFilter.clear();
        providerFilter.addAll(providers);
        reload();
    }

    private void reload() {
        Node root = new Node("root", null);
        addChildren(root, new TagPath("", ""));
        setModel(new DefaultTreeModel(root));
    }

    private void addChildren(Node parent, TagPath path) {
        TagBrowserTree.browse(path).forEach((tag, folder) -> {
            if (!providerFilter.contains(tag.getSource())) {
                QualifiedPath provider = QualifiedPath.of("prov", tag.getSource());
                Node node = tag.toStringPartial().isEmpty() ? new Node(tag.getSource(), provider)
                    : new Node(tag.getItemName(), provider.extend("tag", tag.toStringPartial()));
                node.parent = parent;
                parent.children.add(node);
                if (folder) {
                    addChildren(node, tag);
                }
            }
        });
    }
}

// Stand-in for the host platform's com.garvozo.ignition.designer.tags.tree.TagBrowserTree (not in the repository).
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of the gateway's tag providers and their tags. The stand-in host has no tag providers,
 * so the tree holds its root alone.
 */
public class TagBrowserTree extends JTree {
    private final Builder options;

    private TagBrowserTree(Builder options) {
        super(new DefaultTreeModel(new DefaultMutableTreeNode("Tags")));
        this.options = options;
        setRootVisible(false);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean simple;
        private boolean dataTypeBrowsing = true;
        private boolean dataTypesOnly;
        private final Set<String> excludedProviders = new HashSet<>();

        public Builder displaySimple() {
            simple = true;
            return this;
        }

        public Builder dataTypeBrowsing(boolean dataTypeBrowsing) {
            this.dataTypeBrowsing = dataTypeBrowsing;
            return this;
        }

        public Builder dataTypesOnly() {
            dataTypesOnly = true;
            return this;
        }

        public Builder withoutProviders(String... providers) {
            excludedProviders.addAll(Arrays.asList(providers));
            return this;
        }

        public TagBrowserTree build(DesignerContext context) {
            return new TagBrowserTree(this);
        }
    }
}

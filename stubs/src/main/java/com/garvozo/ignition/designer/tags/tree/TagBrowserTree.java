// Stand-in for the host platform's com.garvozo.ignition.designer.tags.tree.TagBrowserTree (not in the repository).
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The tree of the gateway's tag providers and their folders and tags, as the tag manager of the gateway that the
 * stand-in designer runs in its JVM lists them when the tree is built. The stand-in gateway has no data types, so a
 * tree of data types only holds its root alone.
 */
public class TagBrowserTree extends JTree {
    private final Builder options;

    private TagBrowserTree(Builder options) {
        super(new DefaultTreeModel(new BrowseTreeNode(new TagPath("", ""), true)));
        this.options = options;
        setRootVisible(false);
        setShowsRootHandles(true);
        if (!options.dataTypesOnly) {
            addChildren((BrowseTreeNode) getModel().getRoot());
        }
        ((DefaultTreeModel) getModel()).reload();
    }

    private void addChildren(BrowseTreeNode parent) {
        browse(parent.getTagPath()).forEach((path, folder) -> {
            if (!options.excludedProviders.contains(path.getSource())) {
                BrowseTreeNode node = new BrowseTreeNode(path, false);
                parent.add(node);
                if (folder) {
                    addChildren(node);
                }
            }
        });
    }

    /**
     * The providers (under the empty path), or the folders and tags under a path, that the gateway's tag manager
     * lists, each with whether it has children; none when no gateway runs in this JVM.
     */
    static Map<TagPath, Boolean> browse(TagPath path) {
        Map<TagPath, Boolean> children = new LinkedHashMap<>();
        IgnitionGateway gateway = IgnitionGateway.get();
        if (gateway != null) {
            for (NodeDescription node : gateway.getTagManager().browseAsync(path, BrowseFilter.NONE).join().getResults()) {
                children.put(path.getSource().isEmpty() ? new TagPath(node.getName(), "")
                    : NodeBrowseInfo.create(path, node).getFullPath(), node.hasChildren());
            }
        }
        return children;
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

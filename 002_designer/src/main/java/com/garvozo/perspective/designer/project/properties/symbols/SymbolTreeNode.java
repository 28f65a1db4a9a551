package com.garvozo.perspective.designer.project.properties.symbols;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node used in the tree that displays state configurations.
 *
 * @param <T> The type of config that the node wraps around.
 */
public abstract class SymbolTreeNode<T> extends DefaultMutableTreeNode {

    final transient T config;

    /**
     * Starts false; setNew is the only way to change it.
     */
    private boolean isNew = false;

    protected SymbolTreeNode(T config) {
        super();
        this.config = config;
    }

    /**
     * Get whether this node's config has changed since its creation/last commit operation.
     * @return True if this node or any of its descendants have changed.
     */
    public abstract boolean isDirty();

    /**
     * Records the config's current state as the baseline for {@link SymbolTreeNode#isDirty()}.
     */
    public abstract void commit();

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public T getConfig() {
        return config;
    }
}

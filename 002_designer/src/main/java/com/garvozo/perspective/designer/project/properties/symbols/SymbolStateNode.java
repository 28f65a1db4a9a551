/*
 * Tracks unsaved edits to a state config by snapshotting its name and applied symbols, and reports
 * the node dirty when either differs or any child node is dirty.
 */
package com.garvozo.perspective.designer.project.properties.symbols;

import com.garvozo.perspective.common.config.symbols.SymbolStateConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Tree node for the Symbol State Configuration tree.
 */
public class SymbolStateNode extends SymbolTreeNode<SymbolStateConfig> {

    private Set<String> appliedSymbolsCopy;
    private String nameCopy;
    public SymbolStateNode(SymbolStateConfig config) {
        super(config);
        nameCopy = config.getName();
        appliedSymbolsCopy = new LinkedHashSet<>(config.getAppliedSymbols());
    }

    @Override
    public boolean isDirty() {
        // Symbols are compared as arrays in iteration order, so the same symbols in a different
        // order count as a change.
        return !Arrays.equals(config.getAppliedSymbols().toArray(new String[0]), appliedSymbolsCopy.toArray(new String[0]))
                || !Objects.equals(config.getName(), nameCopy) ||
                (children != null && !children.isEmpty() && children.stream().anyMatch(node -> ((SymbolTreeNode<?>) node).isDirty()));
    }

    @Override
    public void commit() {
        // Resets only this node's baseline; dirty children stay dirty.
        nameCopy = config.getName();
        appliedSymbolsCopy = new LinkedHashSet<>(config.getAppliedSymbols());
    }

    @Override
    public String toString() {
        return config.getName();
    }
}

/*
 * Wraps a theme config with a committed copy for change detection and an optional default theme,
 * which the theme panel uses for undo and revert.
 */
package com.garvozo.perspective.designer.project.properties.symbols;

import com.garvozo.perspective.common.config.symbols.SymbolThemeConfig;

import java.util.Objects;

/**
 * Tree node for the Theme tree.
 * Theme nodes are basically just a wrapper around {@link SymbolThemeConfig}.
 */
public class SymbolThemeNode extends SymbolTreeNode<SymbolThemeConfig> {
    private transient SymbolThemeConfig copy;
    private final transient SymbolThemeConfig defaultTheme;

    public SymbolThemeNode(SymbolThemeConfig config, SymbolThemeConfig defaultTheme) {
        super(config);
        // Copied through SymbolThemeConfig's copy constructor, so later edits to config are
        // measured against this snapshot.
        copy = new SymbolThemeConfig(config);
        this.defaultTheme = defaultTheme;
    }

    /**
     * Without a default, getDefault returns null and the theme panel keeps revert disabled.
     */
    public SymbolThemeNode(SymbolThemeConfig config) {
        this(config, null);
    }

    @Override
    public String toString() {
        return config.getName();
    }

    @Override
    public boolean isDirty() {
        return !Objects.equals(config, copy);
    }

    @Override
    public void commit() {
        copy = new SymbolThemeConfig(getConfig());
    }

    public SymbolThemeConfig getDefault() {
        return defaultTheme;
    }

    public SymbolThemeConfig getCopy() {
        return copy;
    }
}

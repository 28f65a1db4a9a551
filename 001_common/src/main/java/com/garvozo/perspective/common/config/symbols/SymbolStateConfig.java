/*
 * Holds one symbol state: its name, its themes by name, and the set of symbols it applies to.
 * Setters for the name and the applied symbols notify listeners through AbstractChangeable. The
 * themes map is handed out live, and edits to it fire no event.
 */
package com.garvozo.perspective.common.config.symbols;

import com.garvozo.ignition.common.util.AbstractChangeable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One symbol state: its themes by theme name, and the names of the symbols the state applies to.
 */
public class SymbolStateConfig extends AbstractChangeable {

    private String name;
    /**
     * The reference is final, but the map is mutable; getThemes returns it as is.
     */
    private final Map<String, SymbolThemeConfig> themes;
    private Set<String> appliedSymbols;

    public SymbolStateConfig(String name, Map<String, SymbolThemeConfig> themes, Set<String> appliedSymbols) {
        this.name = name;
        // Null arguments become empty collections so the getters never return null. A non-null map
        // or set is kept as passed, so later changes the caller makes to it show up here.
        this.themes = themes == null ? new LinkedHashMap<>() : themes;
        this.appliedSymbols = appliedSymbols == null ? new LinkedHashSet<>() : appliedSymbols;
    }

    /**
     * A copy whose themes and applied symbols can be edited without touching the original.
     */
    public SymbolStateConfig(SymbolStateConfig toCopy) {
        // Themes are filled in after the delegating call, because no statement can run before
        // this().
        this(toCopy.name, new LinkedHashMap<>(), new LinkedHashSet<>(toCopy.appliedSymbols));
        // Each theme is copied, so editing a copied theme leaves the original's theme unchanged.
        toCopy.themes.forEach((themeName, theme) -> themes.put(themeName, new SymbolThemeConfig(theme)));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        fireStateChanged();
    }

    /**
     * The live map, keyed by theme name.
     */
    public Map<String, SymbolThemeConfig> getThemes() {
        return themes;
    }

    public SymbolThemeConfig getTheme(String themeName) {
        return themes.get(themeName);
    }

    /**
     * The live set of applied symbol names.
     */
    public Set<String> getAppliedSymbols() {
        return appliedSymbols;
    }

    public void setAppliedSymbols(Set<String> appliedSymbols) {
        // The set is copied so the caller's later edits do not leak in; a null argument throws
        // from the LinkedHashSet constructor.
        this.appliedSymbols = new LinkedHashSet<>(appliedSymbols);
        fireStateChanged();
    }

    public void addSymbol(String symbolName) {
        // An event fires only when the set actually changes; adding a name that is already present
        // fires nothing.
        if (appliedSymbols.add(symbolName)) {
            fireStateChanged();
        }
    }

    public void removeSymbol(String symbolName) {
        if (appliedSymbols.remove(symbolName)) {
            fireStateChanged();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SymbolStateConfig that = (SymbolStateConfig) o;
        // The name is part of equality, so two states with the same themes and symbols but
        // different names are not equal.
        return Objects.equals(name, that.name)
            && Objects.equals(themes, that.themes)
            && Objects.equals(appliedSymbols, that.appliedSymbols);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, themes, appliedSymbols);
    }

    @Override
    public String toString() {
        // Only the theme values are printed, without their theme-name keys.
        return String.format("%s=[themes=%s, appliedSymbols=%s]", name, themes.values(), appliedSymbols);
    }
}

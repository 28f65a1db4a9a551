/*
 * Panel base for editors that bundle several StyleAttributeEditors in an attribute-keyed map.
 * Subclasses fill the map and lay out the components, and callers reach them through
 * getEditorComponent or getEditors.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for editors that encapsulate one or more {@link StyleAttributeEditor} instances.
 */
public abstract class MultiAttributeEditor extends JPanel implements StyleAttributeChangeListener {

    /**
     * Holds one editor per attribute, iterated in enum declaration order; a second put for the
     * same attribute replaces the first.
     */
    protected final Map<StyleAttribute, StyleAttributeEditor> editors = new EnumMap<>(StyleAttribute.class);

    public MultiAttributeEditor() {
        super();
    }

    public JComponent getEditorComponent(StyleAttribute attribute) {
        StyleAttributeEditor editor = editors.get(attribute);
        // Returns null for an attribute with no editor, so the map must be filled before its
        // components are laid out.
        return editor != null ? editor.getComponent() : null;
    }

    public List<StyleAttributeEditor> getEditors() {
        // A fresh list, so changes to it leave the map unchanged.
        return new ArrayList<>(editors.values());
    }
}

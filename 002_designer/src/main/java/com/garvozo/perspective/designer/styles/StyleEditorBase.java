/*
 * Shared base for the style variant editors: a transparent panel whose subclasses write their
 * edited state into a StyleVariantConfig.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.perspective.common.config.styles.StyleVariantConfig;

import java.awt.LayoutManager;

import javax.swing.JPanel;

abstract class StyleEditorBase extends JPanel {

    protected StyleEditorBase(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    abstract void commit(StyleVariantConfig config);

}

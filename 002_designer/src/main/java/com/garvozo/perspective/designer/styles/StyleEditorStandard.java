/*
 * Edits a non-animated style variant with a single declaration block editor. commit stores that
 * block as the style and clears any animation, the reverse of StyleEditorAnimated.commit, so only
 * one of the two forms is kept.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;

import javax.swing.BorderFactory;

class StyleEditorStandard extends StyleEditorBase {

    DeclarationBlockEditor editor;

    StyleEditorStandard(StyleDeclarations declarations) {
        super(new FillingLayout());

        // Here the second argument is false, whereas each keyframe editor in StyleEditorAnimated
        // passes true.
        editor = new DeclarationBlockEditor(declarations, false);
        editor.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        add(editor);
    }

    @Override
    void commit(StyleVariantConfig config) {
        config.style = editor.getDeclarationBlock();
        config.animation = null;
    }
}

/*
 * Supplies both the read-only rendering and the hover editor for rows of a StylePreviewList. It
 * uses two separate AttributePreviewPanel instances, so painting other rows does not disturb the
 * panel being edited. Rendering shows the name, the value and, for colour attributes, a swatch,
 * with both buttons hidden. Editing adds a light blue background and the cancel button. It also
 * shows undo when the declarations model holds a non-blank original value that differs from the
 * current one. The last edited AttributeValue is kept as the editor value.
 */
package com.garvozo.perspective.designer.styles.preview;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.styles.StyleDeclarationsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class StylePreviewCellRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

    /**
     * Only these attributes have their values turned into a swatch colour; all others hide the
     * swatch.
     */
    private static final Set<StyleAttribute> COLOR_ATTRIBUTES = EnumSet.of(StyleAttribute.color,
        StyleAttribute.backgroundColor,
        StyleAttribute.borderColor,
        StyleAttribute.borderTopColor,
        StyleAttribute.borderLeftColor,
        StyleAttribute.borderBottomColor,
        StyleAttribute.borderRightColor,
        StyleAttribute.outlineColor);

    private AttributePreviewPanel renderer = new AttributePreviewPanel();
    private AttributePreviewPanel editor = new AttributePreviewPanel();
    /**
     * Set by getTableCellEditorComponent and null until the first edit, so getAttribute must not
     * be called before a row has been edited.
     */
    private AttributeValue attribute;
    private Color bgColor = new Color(0xD5EEFF);

    private StyleDeclarationsModel model;

    /**
     * Constructor for throwaway renderers that have no declarations model, such as the one a StylePreviewList
     * creates by default.
     */
    StylePreviewCellRenderer() { model = null; }

    public StylePreviewCellRenderer(StyleDeclarationsModel model) {
        this.model = model;
    }

    @Override
    public Object getCellEditorValue() {
        return attribute;
    }

    public StyleAttribute getAttribute() {
        return attribute.getAttribute();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        if (value instanceof AttributeValue) {
            AttributeValue attr = (AttributeValue) value;
            editor.setAttribute(attr.getAttribute());
            editor.setValue(attr.getValue());
            attribute = attr;

            editor.setBackground(bgColor);

            editor.setCloseVisible(true);
            // Undo needs a model to compare against, so with the default constructor's null model
            // it is always hidden.
            editor.setUndoVisible(model != null && canUndo(attr.getAttribute()));

            if (COLOR_ATTRIBUTES.contains(attr.getAttribute())) {
                editor.setIndicatorVisible(true);
                try {
                    // If the conversion throws ClassCastException, the swatch shows
                    // DeclarationBlockEditor.BACKGROUND instead of failing the edit.
                    editor.setIndicatorColor(TypeUtilities.getColorFromString(attr.getValue()));
                } catch (ClassCastException e) {
                    editor.setIndicatorColor(DeclarationBlockEditor.BACKGROUND);
                }
            } else {
                editor.setIndicatorVisible(false);
            }

        }

        return editor;

    }

    private boolean canUndo(StyleAttribute attribute) {
        // Example: original "red" with current "blue" gives true. A blank original, or one equal
        // to the current value, gives false.
        return !StringUtils.isBlank(model.getOriginalValue(attribute)) &&
            !Objects.equals(model.getOriginalValue(attribute), model.getValue(attribute));
    }

    public void onUndo(Consumer<MouseEvent> e) {
        // Only the editor panel gets handlers, because the renderer panel hides both buttons and
        // only paints.
        editor.onUndo(e);
    }

    public void onClose(Consumer<MouseEvent> e) {
        editor.onClose(e);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        if (value instanceof AttributeValue) {
            AttributeValue attr = (AttributeValue)value;
            renderer.setAttribute(attr.getAttribute());
            renderer.setValue(attr.getValue());
            // The background is reset on every call because one shared panel paints each row in
            // turn.
            renderer.setBackground(IgnitionLookAndFeel.Colors.Base000);

            renderer.setCloseVisible(false);
            renderer.setUndoVisible(false);

            if (COLOR_ATTRIBUTES.contains(attr.getAttribute())) {
                renderer.setIndicatorVisible(true);
                try {
                    // Uses the same colour parsing and fallback as the editor, so a row keeps its
                    // swatch colour when it switches between painting and editing.
                    renderer.setIndicatorColor(TypeUtilities.getColorFromString(attr.getValue()));
                } catch (ClassCastException e) {
                    renderer.setIndicatorColor(DeclarationBlockEditor.BACKGROUND);
                }
            } else {
                renderer.setIndicatorVisible(false);
            }
        }

        return renderer;

    }

    public AttributePreviewPanel getRenderer() {
        return renderer;
    }

    public AttributePreviewPanel getEditor() {
        return editor;
    }

}

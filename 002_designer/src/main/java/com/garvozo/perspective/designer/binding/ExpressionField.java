/*
 * Monospaced text field with a trailing helper button that opens an expression popup editor, whose
 * result is written back with setText. Static helpers install the field as a table column editor
 * that starts on a single click. They also install a renderer that paints an expressions icon in
 * the cell's bottom-right corner.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.perspective.designer.api.BindingEditContext;

import de.javasoft.textfield.JYTextField;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ExpressionField extends JYTextField {

    private final ExpressionPopupEditor popup;
    private final IconButton helperButton;

    public ExpressionField(BindingEditContext editContext) {
        this(editContext, 20);
    }

    public ExpressionField(BindingEditContext editContext, int columns) {
        super(columns);

        setFont(new Font("Monospaced", Font.PLAIN, 12));

        popup = new ExpressionPopupEditor(editContext, this::setText);
        // The popup action gets the field's current text on demand, and its third argument is
        // computed on each call as the width minus 22, so it follows resizes.
        helperButton = new IconButton(popup.createAction(this, this::getText, () -> getWidth() - 22));
        addTrailingComponent(helperButton);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Keeps the helper button in step, so a disabled field cannot open the popup.
        helperButton.setEnabled(enabled);
    }

    public static void setupTableColumn(TableColumn column, BindingEditContext editContext) {
        column.setCellEditor(createTableCellEditor(editContext));
        column.setCellRenderer(createTableCellRenderer());
    }

    public static TableCellEditor createTableCellEditor(BindingEditContext editContext) {
        DefaultCellEditor editor = new DefaultCellEditor(new ExpressionField(editContext));
        // One click starts editing, instead of the default of two for a text field.
        editor.setClickCountToStart(1);
        return editor;
    }

    public static TableCellRenderer createTableCellRenderer() {
        return new ExpressionFieldTableCellRenderer();
    }


    private static class ExpressionFieldTableCellRenderer extends DefaultTableCellRenderer {
        Icon expressionIcon = VectorIcons.get("expressions").setColor(null);
        Rectangle area;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Reuses the area rectangle across paints; calculateInnerArea fills it with the bounds
            // inside the border.
            area = SwingUtilities.calculateInnerArea(this, area);

            int iconWidth = expressionIcon.getIconWidth();
            int iconHeight = expressionIcon.getIconHeight();
            // Anchors the icon to the inner area's bottom-right corner, shifted 3 px right and 1
            // px down. For an area of 0,0,100,20 and a 16x16 icon, it paints at 87,5.
            expressionIcon.paintIcon(this, g, area.x + area.width - iconWidth + 3, area.y + area.height - iconHeight + 1);
        }
    }

}

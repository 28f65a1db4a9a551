/*
 * A monospaced text field with a browse-properties button at its trailing edge. A property chosen
 * through the button is inserted as "{path}" in place of the current selection, and focusing the
 * field selects all of its text. Static helpers let a table column edit with this field and render
 * cells with a property icon drawn in the bottom-right corner.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.PropertyPath;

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

public class InterpolatedField extends JYTextField {

    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    private final BrowsePropertiesButton helperButton;

    public InterpolatedField(DesignAdapter adapter) {
        setFont(FONT);

        helperButton = new BrowsePropertiesButton(adapter) {
            @Override
            protected void onPropertySelected(PropertyPath path) {
                // The choice is forwarded to the outer field's method so that subclasses of
                // InterpolatedField, such as the page selector's editor, can override what happens
                // on selection.
                InterpolatedField.this.onPropertySelected(path);
            }
        };

        addTrailingComponent(helperButton);

        SelectAllOnFocusListener.install(this);
    }

    protected void onPropertySelected(PropertyPath path) {
        // With no text selected, replaceSelection inserts at the caret. The text between the
        // braces is whatever PropertyPath.toString returns.
        replaceSelection("{" + path + "}");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the browse button's enabled state the same as the field's.
        helperButton.setEnabled(enabled);
    }

    public static void setupTableColumn(TableColumn column, DesignAdapter adapter) {
        column.setCellEditor(createTableCellEditor(adapter));
        column.setCellRenderer(createTableCellRenderer());
    }

    public static TableCellEditor createTableCellEditor(DesignAdapter adapter) {
        // Each call builds a new field and button, wrapped in a DefaultCellEditor that commits the
        // field's text when editing stops.
        return new DefaultCellEditor(new InterpolatedField(adapter));
    }

    public static TableCellRenderer createTableCellRenderer() {
        return new InterpolatedFieldTableCellRenderer();
    }

    private static class InterpolatedFieldTableCellRenderer extends DefaultTableCellRenderer {
        Icon propIcon;
        Rectangle area;

        InterpolatedFieldTableCellRenderer() {
            propIcon = VectorIcons.get("property");
            setFont(FONT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // calculateInnerArea reuses the cached rectangle and returns the area inside the
            // border insets.
            area = SwingUtilities.calculateInnerArea(this, area);
            int iconWidth = propIcon.getIconWidth();
            int iconHeight = propIcon.getIconHeight();
            // The icon's right and bottom edges sit at the inner area's edges plus 3 and 1 pixels.
            // Example: with an inner x of 0, a width of 100 and a 16-pixel icon, the icon starts
            // at x = 87.
            propIcon.paintIcon(this, g, area.x + area.width - iconWidth + 3, area.y + area.height - iconHeight + 1);
        }
    }
}

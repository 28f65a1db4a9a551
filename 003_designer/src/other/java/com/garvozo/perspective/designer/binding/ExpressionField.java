/*
 * Provides a monospaced text field for expressions with a trailing button that opens a popup
 * expression editor. The popup is seeded from the field's text and writes its result back through
 * setText. Static helpers adapt the field to JTable columns: a combined editor and renderer shows
 * a live field while a cell is edited and a painted label-plus-icon panel otherwise. That panel
 * clips the expression to the cell width and switches to the primary background with white text
 * and icon when the cell is selected or focused.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.perspective.designer.api.BindingEditContext;

import de.javasoft.textfield.JYTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

public class ExpressionField extends JYTextField {

    private final IconButton helperButton;

    public ExpressionField(BindingEditContext editContext) {
        this(editContext, 20);
    }

    public ExpressionField(BindingEditContext editContext, int columns) {
        super(columns);

        setFont(EXPRESSION_FONT);

        // The popup reads the field's current text when it opens and writes the edited expression
        // back into this field.
        ExpressionPopupEditor popup = new ExpressionPopupEditor(editContext, this::setText);
        helperButton = new IconButton(
            popup.createAction(
                this,
                this::getText,
                () -> getWidth() - 22 // the '- 22' ensures the popup shows next to the toggle icon
            )
        );
        addTrailingComponent(helperButton);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The helper button follows the field's enabled state, so a disabled field cannot open the
        // popup.
        super.setEnabled(enabled);
        helperButton.setEnabled(enabled);
    }

    public static void setupTableColumn(TableColumn column, BindingEditContext editContext) {
        // One field instance serves as the column's editor, and rendering goes through the
        // editor's separate painted panel. Focus is not grabbed when editing starts.
        var rendererEditor = new TableCellRendererEditor(new ExpressionField(editContext), false);
        column.setCellEditor(rendererEditor);
        column.setCellRenderer(rendererEditor);
    }

    public static TableCellEditor createTableCellEditor(BindingEditContext editContext) {
        // This variant requests focus when editing begins, so typing goes straight into the field.
        return new TableCellRendererEditor(new ExpressionField(editContext), true);
    }

    public static TableCellRenderer createTableCellRenderer() {
        return new ExpressionFieldTableCellRenderer();
    }

    private static class TableCellRendererEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

        /**
         * The insets are fixed regardless of the component or insets object passed in, including a
         * bottom inset of -1.
         */
        private static final Border ACTIVE_BORDER = new LineBorder(IgnitionLookAndFeel.Colors.Primary) {
            public Insets getBorderInsets(Component c, Insets insets) {
                return new Insets(0, 6, -1, 5);
            }
        };

        /**
         * Rendering goes through this separate panel, so painting other cells never touches the
         * text of the field being edited.
         */
        private final ExpressionFieldTableCellRenderer renderer = new ExpressionFieldTableCellRenderer();
        private final ExpressionField expressionField;

        private final boolean grabFocusOnFirstSelection;

        private TableCellRendererEditor(ExpressionField expressionField, boolean grabFocusOnFirstSelection) {
            this.expressionField = expressionField;
            this.grabFocusOnFirstSelection = grabFocusOnFirstSelection;
            expressionField.setBorder(ACTIVE_BORDER);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The cell value must be a String or null, because any other type fails the cast.
            // Selecting all the text means the first keystroke replaces the old expression.
            expressionField.setText((String) value);
            expressionField.selectAll();

            if (grabFocusOnFirstSelection) {
                // first request focus
                EDTUtil.coalescingInvokeLater(EDTUtil.memoize(expressionField::requestFocusInWindow));
            }

            return expressionField;
        }

        @Override
        public Object getCellEditorValue() {
            // The field's text becomes the new cell value when the table stops editing.
            return expressionField.getText();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

    }

    private static class ExpressionFieldTableCellRenderer extends JPanel implements TableCellRenderer {

        /**
         * The icon object is recolored in place on each render call, so its color reflects the
         * last cell rendered.
         */
        private final VectorIcon icon = VectorIcons.get("expressions");

        private static final Border BORDER = new EmptyBorder(0, 5, 0, 5);

        private final ClippingLabel valueLabel = new ClippingLabel();
        private final JLabel iconLabel = new JLabel(icon);

        private ExpressionFieldTableCellRenderer() {
            super(new MigLayout("fill, ins 0"));

            valueLabel.setHorizontalTextPosition(SwingConstants.LEADING);
            valueLabel.setFont(EXPRESSION_FONT);

            // wmin 0 lets the label shrink below its preferred width, so a long expression is
            // clipped by ClippingLabel instead of pushing out the icon, which keeps a fixed 16
            // pixel width.
            add(valueLabel, "grow, pushx, wmin 0");
            add(iconLabel, "w 16!, shrink 0");
        }

        private static class ClippingLabel extends JLabel {

            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy of the graphics context, disposed in finally, so the color,
                // font and clip changes don't leak to the caller. The label's own painting is
                // skipped, so only the background and the text are drawn, with no ellipsis or
                // icon.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    // set background before clipping works
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());

                    // prevents text from extending beyond bounds
                    g2.clipRect(0, 0, getWidth(), getHeight());

                    g2.setColor(getForeground());
                    g2.setFont(getFont());

                    String text = getText();
                    if (text != null && !text.isEmpty()) {
                        FontMetrics fm = g2.getFontMetrics();
                        int x = getInsets().left;  // Start drawing at the left inset
                        // Computes the baseline for vertical centering. For example, with height
                        // 20, ascent 12 and descent 3, y is (20 + 12 - 3) / 2 = 14 under integer
                        // division.
                        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;  // Vertically center text

                        g2.drawString(text, x, y);  // Draw the text
                    }
                } finally {
                    g2.dispose();
                }
            }

        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            valueLabel.setText((String) value);

            // An unselected, unfocused cell gets a white background, a padded border, dark text
            // and the default icon color. A selected or focused cell uses the primary color with
            // the editor's active border and white text and icon.
            if (!isSelected && !hasFocus) {
                setBackground(Color.WHITE);
                setBorder(BORDER);
                valueLabel.setForeground(IgnitionLookAndFeel.Colors.Base900);
                icon.setColor(IgnitionLookAndFeel.Colors.IconDefault);
                // The shared icon object was recolored, so the label is repainted to pick up the
                // new color.
                iconLabel.repaint();
            }
            else {
                setBackground(IgnitionLookAndFeel.Colors.Primary);
                setBorder(TableCellRendererEditor.ACTIVE_BORDER);
                valueLabel.setForeground(Color.WHITE);
                icon.setColor(Color.WHITE);
                iconLabel.repaint();
            }

            return this;
        }

    }

    /**
     * The field and the renderer label share this font, so edited and displayed expressions use
     * the same 12 point monospaced face.
     */
    private static final Font EXPRESSION_FONT = new Font("Monospaced", Font.PLAIN, 12);

}

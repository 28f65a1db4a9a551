/*
 * Displays one style attribute as a single row: its CSS name, a colon, the value in green, an
 * optional rounded colour swatch, then undo and cancel icon buttons. Owners fill it through
 * package-private setters and choose which of the swatch and the two buttons show. They register
 * press handlers with onUndo and onClose. Each button forwards its press to the stored consumer,
 * so the matching handler must be registered before that button is shown and pressed.
 */
package com.garvozo.perspective.designer.styles.preview;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.perspective.common.config.styles.StyleAttribute;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AttributePreviewPanel extends JPanel {

    private static final Color VALUE_FOREGROUND = new Color(0x40B572);

    private StyleAttribute attribute;

    private ColorIndicator indicator = new ColorIndicator();
    private JLabel attributeLabel = new JLabel("");
    private JLabel valueLabel = new JLabel("");
    private IconButton undoButton;
    private IconButton closeButton;

    private Consumer<MouseEvent> undoConsumer;
    private Consumer<MouseEvent> closeConsumer;

    AttributePreviewPanel() {

        // hidemode 3 gives hidden children no space, so hiding the undo button, the close button
        // or the swatch collapses the row instead of leaving a gap.
        this.setLayout(new MigLayout("ins 4 8 4 8, gap 0, hidemode 3"));

        undoButton = new IconButton(VectorIcons.get("undo"), "words.undo") {
            @Override
            protected void onPress(MouseEvent e) {
                // The consumer is read at press time, so a later onUndo call replaces the handler
                // without rebuilding the button.
                undoConsumer.accept(e);
            }
        };

        closeButton = new IconButton(VectorIcons.get("frame-close"), "words.cancel") {
            @Override
            protected void onPress(MouseEvent e) {
                closeConsumer.accept(e);
            }
        };

        undoButton.setBorder(BorderFactory.createEmptyBorder());
        closeButton.setBorder(BorderFactory.createEmptyBorder());

        add(attributeLabel);
        add(new JLabel(" : "));

        JPanel row = new JPanel(new MigLayout("ins 0"));
        row.setOpaque(false);

        valueLabel.setForeground(VALUE_FOREGROUND);
        // wmin 10 keeps the value label at least 10 pixels wide even when its text is empty.
        row.add(valueLabel, "wmin 10");
        row.add(indicator, "gapleft 4");

        // pushx lets the name-and-value row take the spare width, which pushes the two buttons to
        // the right edge.
        add(row, "pushx");
        add(undoButton);
        add(closeButton);

    }

    void onUndo(Consumer<MouseEvent> e) {
        this.undoConsumer = e;
    }

    void onClose(Consumer<MouseEvent> e) {
        this.closeConsumer = e;
    }

    public void setValue(String value) {
        valueLabel.setText(value);
    }

    public StyleAttribute getAttribute() {
        return attribute;
    }

    void setAttribute(StyleAttribute attribute) {
        this.attribute = attribute;
        // The label shows attribute.getCss(), so the attribute passed in must not be null.
        attributeLabel.setText(attribute.getCss());
    }


    void setUndoVisible(boolean show) {
        undoButton.setVisible(show);
    }

    void setCloseVisible(boolean show) {
        closeButton.setVisible(show);
    }

    void setIndicatorVisible(boolean show) {
        indicator.setVisible(show);
    }

    void setIndicatorColor(Color color) {
        // The swatch paints with its own background colour, so the colour is stored there rather
        // than in a separate field.
        indicator.setBackground(color);
    }

    /**
     * Small rounded swatch painted in the component's background color.
     */
    private static class ColorIndicator extends JComponent {

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D)graphics;
            // Antialiasing smooths the rounded corners of the small swatch.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getBackground());
            // The fixed 12x12 shape with 5-pixel corner arcs matches the size returned by
            // getPreferredSize.
            g.fillRoundRect(0, 0, 12, 12, 5, 5);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(12, 12);
        }

    }

}

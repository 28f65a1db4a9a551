/*
 * Shows one palette entry as a toggle-button tile with three rows: a thumbnail (or a blank 72x48
 * placeholder), a centered caption, and an empty slot that subclasses can fill through
 * setCaptionComponent. The tile paints its own rounded background: the primary color when
 * selected, a light hover color on rollover, and its background color otherwise. On each item
 * state change, the item listener recolors the caption and then calls onSelectionChange, a no-op
 * hook that subclasses override to recolor their extra parts.
 */
package com.garvozo.perspective.designer.workspace.palette.tile;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.perspective.common.api.PaletteEntry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ComponentTile extends JToggleButton {

    /**
     * Fill used only when the tile is rolled over but not selected, because selection is checked
     * first in paintComponent.
     */
    static final private Color HOVER_COLOR = new Color(0xd5eeff);

    /**
     * Both limits set the HTML paragraph's size and also serve as the overflow test that switches
     * the caption to plain text.
     */
    private static final int MAX_TEXT_WIDTH = 72;
    private static final int MAX_TEXT_HEIGHT = 40;

    private final PaletteEntry entry;

    private final JLabel paletteLabel;
    private final JPanel captionWrapper;

    private final ImageIcon icon;

    public ComponentTile(PaletteEntry entry) {
        this.entry = entry;
        // A single column where each add starts a new row, so the call order below fixes the
        // stacking: image, caption, then caption slot.
        setLayout(new MigLayout("ins 0, wrap 1, gapy 0", "[grow]"));
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setBackground(IgnitionLookAndFeel.Colors.Base000);
        setOpaque(true);
        setFocusable(false);

        // Create ImageIcon with entry's image
        Optional<BufferedImage> image = entry.getThumbnail();
        icon = new ImageIcon();
        // The placeholder gets the same fixed size either way, so tiles without a thumbnail keep
        // their captions at the same height as tiles that have one.
        image.ifPresentOrElse(e -> {
                    icon.setImage(e);
                    add(new JLabel(icon), "ax 50%");
                },
                () -> {
                    JPanel empty = new JPanel();
                    empty.setBackground(IgnitionLookAndFeel.Colors.Base000);
                    add(empty, "w 72!, h 48!, ax 50%");
                });

        // Create label with entry's name in html element
        String paletteName = "<html><p style=\"width: " + MAX_TEXT_WIDTH + "px; height: " + MAX_TEXT_HEIGHT + "px; " +
            "text-align: center\">" + this.entry.getLabel() + "</p></html>";
        // The caption reports a minimum width of zero so that the tile's layout, not the HTML
        // text, decides how wide it is.
        paletteLabel = new JLabel(paletteName) {
            @Override
            public Dimension getMinimumSize() {
                // The label should be sized by the parent, so it reports no minimum width
                var dim = super.getMinimumSize();
                dim.width = 0;
                return dim;
            }
        };

        // If label is over this size, remove html and render normal text name
        View view = BasicHTML.createHTMLView(new JLabel(), paletteName);
        // A throwaway JLabel measures the wrapped text. If it needs more than 72 px across (for
        // example one long unbreakable word) or more than 40 px down, the caption becomes the
        // plain label, which JLabel draws on one line without wrapping.
        if ((int) view.getMinimumSpan(View.X_AXIS) > MAX_TEXT_WIDTH || (int) view.getMinimumSpan(View.Y_AXIS) > MAX_TEXT_HEIGHT) {
            paletteLabel.setText(this.entry.getLabel());
        }

        // Stays empty until setCaptionComponent supplies content; because it is not opaque, the
        // tile's painted background shows through.
        captionWrapper = new JPanel(new MigLayout("ins 0"));
        captionWrapper.setOpaque(false);
        captionWrapper.setForeground(IgnitionLookAndFeel.Colors.DisabledForeground);

        // Listener updates palette label when tile is selected
        addItemListener(e -> {
            // White-like Base000 keeps the text readable on the primary fill of a selected tile;
            // Base900 is used otherwise.
            paletteLabel.setForeground(e.getStateChange() == ItemEvent.SELECTED ? IgnitionLookAndFeel.Colors.Base000 :
                IgnitionLookAndFeel.Colors.Base900);
            onSelectionChange(e);
        });

        // Add to ComponentTile
        add(paletteLabel, "ax 50%");
        add(captionWrapper, "pushx, growx");

        // Create the tooltip and add it to the tile
        String name = this.entry.getLabel();
        // When the entry's tooltip is blank the label is repeated, so a label "Button" with no
        // tooltip gives "Button - Button".
        String tooltip = String.format("%s - %s", this.entry.getLabel(), StringUtils.defaultIfBlank(this.entry.getTooltip(), name));
        setToolTipText("<html><p style=\"width: 200px; text-align: center\">" + tooltip + "</p></html>");
    }

    /**
     * Runs after the caption has been recolored, on both SELECTED and DESELECTED events.
     */
    public void onSelectionChange(ItemEvent e) { }

    /**
     * Sets the text of the tile.
     */
    public void setLabelText(String text) {
        this.paletteLabel.setText(text);
    }

    /**
     * Replaces any earlier content; revalidate is needed so the tile lays out the new child.
     */
    public void setCaptionComponent(JComponent component, Object constraints) {
        captionWrapper.removeAll();
        captionWrapper.add(component, constraints);
        captionWrapper.revalidate();
    }

    @Override
    public void setEnabled(boolean b){
        super.setEnabled(b);
        // Re-enabling always restores Base900, even when the tile is still selected.
        paletteLabel.setForeground(b ? IgnitionLookAndFeel.Colors.Base900 : IgnitionLookAndFeel.Colors.DisabledButtonForeground);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The rounded rectangle is filled after the default painting and covers the whole tile;
        // child labels are painted after paintComponent, so they still show on top.
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c = getBackground();
        ButtonModel model = getModel();
        if (model.isSelected()) {
            c = IgnitionLookAndFeel.Colors.Primary;
        }
        else if (model.isRollover()) {
            c = HOVER_COLOR;
        }
        g2d.setColor(c);
        g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
    }

    public PaletteEntry getEntry() {
        return entry;
    }

}

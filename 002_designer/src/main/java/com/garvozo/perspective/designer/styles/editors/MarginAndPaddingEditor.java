/*
 * Builds the margin-and-padding style editor: two shorthand text fields for margin and padding,
 * plus eight per-side fields laid out as a box diagram. The margin sides sit around a padding
 * panel, and the padding sides sit around a "Contents" box. Each side field's prompt text mirrors
 * its shorthand value, kept current by document listeners on the two shorthand editors. Every
 * editor is placed in the inherited editors map before any layout runs, because layout fetches
 * components through getEditorComponent. onStyleChanged pushes undo and cancel values back into
 * the matching editor.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.AttributeEditorPanel;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeEvent;
import com.garvozo.perspective.designer.styles.listeners.StyleAttributeDocumentListener;

import de.javasoft.textfield.JYTextField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MarginAndPaddingEditor extends MultiAttributeEditor {

    /**
     * Fill colour of the padding panel's rounded box.
     */
    private static final Color BACKGROUND = new Color(0xA9D9F7);

    /**
     * Corner arc shared by every rounded shape drawn here.
     */
    private static final int ARC_SIZE = 5;

    /**
     * Order here only drives map insertion: editors go into an EnumMap and layout picks each side
     * by attribute, so the order differing from the padding array changes nothing.
     */
    private static final StyleAttribute[] MARGIN_PROPERTIES = {
        StyleAttribute.marginTop, StyleAttribute.marginBottom, StyleAttribute.marginLeft, StyleAttribute.marginRight};

    private static final StyleAttribute[] PADDING_PROPERTIES = {
        StyleAttribute.paddingTop, StyleAttribute.paddingLeft, StyleAttribute.paddingBottom, StyleAttribute.paddingRight
    };

    /**
     * Fixed size of the "Border" tag pinned to the padding panel's top-right corner.
     */
    private static final int BORDER_LABEL_WIDTH = 42;
    private static final int BORDER_LABEL_HEIGHT = 20;

    public MarginAndPaddingEditor() {
        for (StyleAttribute attribute : MARGIN_PROPERTIES) {
            // Registering every side field first matters: the shorthand listeners below and the
            // layout both look these entries up.
            editors.put(attribute, new PlaceholderTextField(attribute));
        }

        for (StyleAttribute attribute : PADDING_PROPERTIES) {
            editors.put(attribute, new PlaceholderTextField(attribute));
        }

        RawTextEditor paddingAttrEditor = new RawTextEditor(StyleAttribute.padding);
        // On each change to the margin or padding shorthand text, its whole value becomes the
        // prompt of all four matching side fields, so typing "4px 8px" shows "4px 8px" in each
        // side field. The cast holds because side entries are PlaceholderTextField, whose
        // component is a JYTextField.
        paddingAttrEditor.getComponent().getDocument().addDocumentListener(new StyleAttributeDocumentListener(e -> {
            for (StyleAttribute attr : PADDING_PROPERTIES) {
                StyleAttributeEditor attributeEditor = editors.get(attr);
                ((JYTextField) attributeEditor.getComponent()).setPromptText(paddingAttrEditor.getValue());
            }
        }));
        // The shorthand editor is stored only after its listener is attached.
        editors.put(StyleAttribute.padding, paddingAttrEditor);

        RawTextEditor marginAttrEditor = new RawTextEditor(StyleAttribute.margin);
        marginAttrEditor.getComponent().getDocument().addDocumentListener(new StyleAttributeDocumentListener(e -> {
            for (StyleAttribute attr : MARGIN_PROPERTIES) {
                StyleAttributeEditor attributeEditor = editors.get(attr);
                ((JYTextField) attributeEditor.getComponent()).setPromptText(marginAttrEditor.getValue());
            }
        }));
        editors.put(StyleAttribute.margin, marginAttrEditor);

        // Outer grid has two columns: headers, then shorthand fields, then the diagram spanning
        // both.
        setLayout(new MigLayout("ins 0"));

        // A 3x3 grid: the top and bottom margin fields sit in the middle column, and the left and
        // right ones flank the padding panel in row 1.
        JPanel editor = new JPanel(new MigLayout("ins 8", "[][][]", "[][][]"));
        PaddingEditor paddingEditor = new PaddingEditor();
        // The trailing "!" fixes each side field at 56 pixels for minimum, preferred and maximum
        // width.
        String width = ", w 56!";
        editor.add(getEditorComponent(StyleAttribute.marginTop), "cell 1 0, pushx, ax 50%, wrap" + width);
        // Right-aligned so the field hugs the padding panel's left edge.
        editor.add(getEditorComponent(StyleAttribute.marginLeft), "ax 100%" + width);
        // The padding panel absorbs the spare space but never shrinks below 250x125.
        editor.add(paddingEditor, "push, grow, wmin 250, hmin 125");
        editor.add(getEditorComponent(StyleAttribute.marginRight), "wrap" + width);
        editor.add(getEditorComponent(StyleAttribute.marginBottom), "cell 1 2, pushx, ax 50%" + width);

        editor.setBackground(new Color(0xD5EEFF));
        editor.setBorder(BorderFactory.createLineBorder(new Color(0xC0C5CA)));
        // Absolute position 8,8 lays the caption over the top-left corner outside the grid flow.
        editor.add(createSemiBoldLabel("Margin"), "pos 8 8");

        add(AttributeEditorPanel.createBaseHeader(StyleAttribute.margin), "pushx, growx");
        add(AttributeEditorPanel.createBaseHeader(StyleAttribute.padding), "pushx, growx, wrap");

        add(getEditorComponent(StyleAttribute.margin), "pushx, growx, gapbottom 16");
        add(getEditorComponent(StyleAttribute.padding), "pushx, growx, gapbottom 16, wrap");
        add(editor, "spanx 2, pushx, growx");
    }

    /**
     * Swing renders the text as HTML because it starts with "<html>", which allows the CSS weight
     * of 500. The content is inserted unescaped, and every caller passes a fixed literal.
     */
    private static JLabel createSemiBoldLabel(String content) {
        return new JLabel(String.format("<html><p style=\"font-weight: 500;\">%s</p></html>", content));
    }

    @Override
    public void onStyleChanged(StyleAttributeChangeEvent event) {
        StyleAttribute attribute = event.getAttribute();
        // Only attributes this editor owns and only UNDO or CANCEL events are applied; every other
        // event type is ignored.
        if (
            editors.containsKey(attribute)
                && (event.getType() == StyleAttributeChangeEvent.EventType.UNDO
                || event.getType() == StyleAttributeChangeEvent.EventType.CANCEL)
        ) {
            // move focus to the aggregate margin/padding field before its value is reset
            if (event.getAttribute() == StyleAttribute.margin || event.getAttribute() == StyleAttribute.padding) {
                getEditorComponent(event.getAttribute()).requestFocusInWindow();
            }

            // For a side field, setting the text triggers its document listener, which fires a
            // state change.
            editors.get(event.getAttribute()).setValue(event.getNewValue());
        }
    }

    private class PaddingEditor extends JPanel {

        PaddingEditor() {
            // three columns, three rows
            setLayout(new MigLayout("ins 8", "[][][]", "[][][]"));

            String width = ", w 56!";

            // row 0; only one input goes in the second column here
            add(getEditorComponent(StyleAttribute.paddingTop), "cell 1 0, pushx, ax 50%, wrap" + width);
            // box row (row 1)
            add(getEditorComponent(StyleAttribute.paddingLeft), "ax 100%" + width);
            // The centre cell grows to fill whatever space the four padding fields leave.
            add(new ContentPanel(), "push, grow");
            add(getEditorComponent(StyleAttribute.paddingRight), "wrap" + width);
            // row 2; only one input goes in the second column here
            add(getEditorComponent(StyleAttribute.paddingBottom), "cell 1 2, pushx, ax 50%" + width);

            JLabel label = createSemiBoldLabel("Border");
            label.setFont(getFont().deriveFont(9f));
            label.setForeground(IgnitionLookAndFeel.Colors.Base000);

            JLabel padding = createSemiBoldLabel("Padding");
            add(padding, "pos 8 8");

            // "%%" yields a literal percent, giving "pos 100%-42 0, w 42!, h 20!", so the tag sits
            // flush against the right edge at the top.
            String position = String.format("pos 100%%-%d 0, w %d!, h %d!",
                BORDER_LABEL_WIDTH, BORDER_LABEL_WIDTH, BORDER_LABEL_HEIGHT);
            add(new BorderLabel(), position);
        }

        /**
         * Paints its own rounded background instead of the default rectangle fill, then a 2-pixel
         * outline. The -1 keeps the outline inside the component bounds.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(BACKGROUND);
            g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC_SIZE, ARC_SIZE);

            g2d.setColor(IgnitionLookAndFeel.Colors.Primary);
            g2d.setStroke(new BasicStroke(2f));
            g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC_SIZE, ARC_SIZE);
        }
    }

    /**
     * A small filled tag with centred 9-point "Border" text. It is filled at full size because no
     * outline needs room.
     */
    private static class BorderLabel extends JPanel {

        BorderLabel() {
            setLayout(new MigLayout("ins 0"));

            JLabel borderLabel = createSemiBoldLabel("Border");
            borderLabel.setFont(borderLabel.getFont().deriveFont(9f));
            borderLabel.setForeground(IgnitionLookAndFeel.Colors.Base000);
            add(borderLabel, "push, ax 50%, ay 50%");
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(IgnitionLookAndFeel.Colors.Primary);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.fillRoundRect(0, 0, getWidth(), getHeight(), ARC_SIZE, ARC_SIZE);
        }
    }

    /**
     * The innermost box labelled "Contents". Its custom paint draws the rounded shape over the
     * plain background set here.
     */
    private static class ContentPanel extends JPanel {

        ContentPanel() {
            setLayout(new MigLayout("ins 0"));

            JLabel contentLabel = createSemiBoldLabel("Contents");
            contentLabel.setForeground(IgnitionLookAndFeel.Colors.Base000);

            setBackground(IgnitionLookAndFeel.Colors.Primary);
            add(contentLabel, "push, ax 50%, ay 50%");

        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = ((Graphics2D) g);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(IgnitionLookAndFeel.Colors.Primary);
            g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC_SIZE, ARC_SIZE);
        }
    }

    /**
     * A per-side text field whose prompt is fed by the shorthand listeners.
     */
    private static class PlaceholderTextField extends StyleAttributeEditor {

        private JYTextField field = new JYTextField();

        public PlaceholderTextField(StyleAttribute attribute) {
            super(attribute);
            field.setPromptStrategy(JYTextField.PromptStrategy.NO_TEXT);
            // Every text change, including one made through setValue, fires a state change.
            Listen.toDocumentChange(field, (String newText) -> fireStateChanged());
        }

        @Override
        public JYTextField getComponent() {
            return field;
        }

        @Override
        public String getValue() {
            return field.getText();
        }

        @Override
        public void setValue(String value) {
            field.setText(value);
        }
    }
}

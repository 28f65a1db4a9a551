/*
 * Edits the four corner radii of a border as four text fields set around a small preview drawing,
 * with a checkbox in the middle that links them. While the checkbox is selected, typing in any
 * corner copies the text into the other three. Selecting the checkbox copies the filled corner
 * into the rest, but only when exactly one corner is filled. Each corner is a TextEditor stored in
 * the inherited editors map under its attribute, and both the layout code and the linking logic
 * look editors up there. Undo and cancel events restore one corner at a time, so they clear the
 * checkbox first.
 */
package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.AttributeEditorPanel;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;
import com.garvozo.perspective.designer.styles.events.StyleAttributeChangeEvent;
import com.garvozo.perspective.designer.styles.listeners.StyleAttributeDocumentListener;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class BorderRadiusEditor extends MultiAttributeEditor {

    private final JCheckBox allCheckbox;

    private static final StyleAttribute[] BORDER_RADIUS_ATTRIBUTES = {
        StyleAttribute.borderTopLeftRadius,
        StyleAttribute.borderTopRightRadius,
        StyleAttribute.borderBottomLeftRadius,
        StyleAttribute.borderBottomRightRadius
    };


    public BorderRadiusEditor() {
        for (StyleAttribute attribute : BORDER_RADIUS_ATTRIBUTES) {
            editors.put(attribute, new TextEditor(attribute));
        }

        allCheckbox = new JCheckBox(BundleUtil.i18n("perspective.StyleEditor.Checkbox.BorderRadius"));
        allCheckbox.setFont(HeaderLabel.FONT);
        allCheckbox.addItemListener(e -> {
            List<StyleAttributeEditor> editors = getEditors();
            // Only a change to selected acts; clearing the checkbox leaves the four values as they
            // are.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                StyleAttributeEditor first = null;
                // Counts the non-blank corners and remembers the first one met.
                int count = 0;
                for (StyleAttributeEditor editor : editors) {
                    if (!StringUtils.isBlank(editor.getValue())) {
                        if (first == null) {
                            first = editor;
                        }
                        count++;
                    }
                }

                //If only one of the fields is filled, propagate this value across the rest.
                if (count == 1) {
                    // Example: top-left "4px" with the others blank gives count 1, so all four
                    // become "4px"; with none filled, or two or more, nothing is copied. Each
                    // setValue also runs that corner's text listener, which sees the checkbox
                    // selected and copies the same text to the other corners.
                    for (StyleAttributeEditor editor : editors) {
                        if (editor != null) {
                            editor.setValue(first.getValue());
                        }
                    }
                }
            }
        });

        setLayout(new MigLayout("ins 0"));
        BorderPreview preview = new BorderPreview();
        preview.setBackground(IgnitionLookAndFeel.Colors.Base300);
        preview.setForeground(IgnitionLookAndFeel.Colors.Primary);

        // A 3x3 grid: the corners sit in cells (0,0), (2,0), (0,2) and (2,2), the checkbox and the
        // preview fill the middle column, and size group "a" gives the four corner fields one
        // shared width.
        JPanel editor = new JPanel(new MigLayout("ins 0", "[][][]", "[][][]"));
        editor.add(getComponent(StyleAttribute.borderTopLeftRadius), "pushx, growx, sgx a");
        editor.add(allCheckbox, "pushx, growx, ax 50%");
        editor.add(getComponent(StyleAttribute.borderTopRightRadius), "pushx, growx, sgx a");

        editor.add(preview, "cell 1 1, push, grow, wrap");

        editor.add(getComponent(StyleAttribute.borderBottomLeftRadius), "cell 0 2, pushx, growx, sgx a");
        editor.add(getComponent(StyleAttribute.borderBottomRightRadius), "cell 2 2, pushx, growx, sgx a");

        // The outer layout puts the header on its own row above the grid.
        add(AttributeEditorPanel.createBaseHeader(StyleAttribute.borderRadius), "gapx 4px, wrap");
        add(editor, "push, grow");
    }

    /**
     * Returns null for any attribute that has no entry in the editors map.
     */
    public JComponent getComponent(StyleAttribute attribute) {
        StyleAttributeEditor editor = editors.get(attribute);
        return editor != null ? editor.getComponent() : null;
    }

    @Override
    public void onStyleChanged(StyleAttributeChangeEvent event) {
        // Only undo and cancel events for attributes held here are applied. The checkbox is
        // cleared before the value is set because, while it is selected, the corner's text
        // listener would copy the restored value over the other three corners.
        if (editors.containsKey(event.getAttribute())
                && (event.getType() == StyleAttributeChangeEvent.EventType.UNDO
                || event.getType() == StyleAttributeChangeEvent.EventType.CANCEL)) {
            allCheckbox.setSelected(false);
            editors.get(event.getAttribute()).setValue(event.getNewValue());
        }
    }

    private static class BorderPreview extends JComponent {
        /**
         * LENGTH is the arm length in pixels of each corner bracket; OFFSET moves the right and
         * bottom lines one more pixel inward, since the last visible column or row is at width - 1
         * or height - 1.
         */
        final static int LENGTH = 15;
        final static int OFFSET = 1;

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;

            g2d.setColor(getBackground());
            g2d.fillRect(0, 0, getWidth(), getHeight());

            g2d.setColor(getForeground());
            // strokeWidth / 2 is 1 in integer arithmetic; lines are drawn that far in so the
            // 3-pixel stroke, centered on the line, is not half cut off at the edge.
            int strokeWidth = 3;

            g2d.setStroke(new BasicStroke(strokeWidth));

            //Top left
            g2d.drawLine(0, strokeWidth / 2, LENGTH, strokeWidth / 2);
            g2d.drawLine(strokeWidth / 2, 0, strokeWidth / 2, LENGTH);

            //Top right
            g2d.drawLine(getWidth(), strokeWidth / 2, getWidth() - LENGTH, strokeWidth / 2);
            // Example: with a width of 100 the vertical arm is drawn at x = 100 - 1 - 1 = 98, so
            // its 3-pixel stroke covers about x 97 to 99.
            g2d.drawLine(getWidth() - strokeWidth / 2 - OFFSET, 0, getWidth() - strokeWidth / 2 - OFFSET, LENGTH);

            //Bottom left
            g2d.drawLine(strokeWidth / 2, getHeight(), strokeWidth / 2, getHeight() - LENGTH);
            g2d.drawLine(0, getHeight() - strokeWidth / 2 - OFFSET, LENGTH, getHeight() - strokeWidth / 2 - OFFSET);

            //Bottom right
            g2d.drawLine(getWidth(), getHeight() - strokeWidth / 2 - OFFSET, getWidth() - LENGTH, getHeight() - strokeWidth / 2 - OFFSET);
            g2d.drawLine(getWidth() - strokeWidth / 2 - OFFSET, getHeight(), getWidth() - strokeWidth / 2 - OFFSET, getHeight() - LENGTH);
        }

        @Override
        public Dimension getMinimumSize() {
            // A floor of 100 by 50 pixels keeps the four 15-pixel brackets apart from one another.
            return new Dimension(100, 50);
        }
    }

    /**
     * Text field editor for a single corner radius.
     */
    class TextEditor extends StyleAttributeEditor {
        JTextField field;
        /**
         * Kept as a field so other corners can detach this listener while they write into this
         * field.
         */
        DocumentListener listener;

        TextEditor(StyleAttribute attribute) {
            super(attribute);

            field = new JTextField();
            // Reports this corner's change and then, while the checkbox is selected, copies the
            // text into every other corner.
            listener = new StyleAttributeDocumentListener(e -> {
                fireStateChanged();

                if (allCheckbox.isSelected()) {
                    //we can change all the others
                    String text = field.getText();

                    editors.values().forEach(editor -> {
                        Document thisDocument = field.getDocument();
                        JTextField textField = ((JTextField) editor.getComponent());
                        Document otherDocument = textField.getDocument();

                        // Comparing documents skips this editor's own field.
                        if (otherDocument != thisDocument) {
                            // The casts rely on the editors map holding only TextEditor instances
                            // backed by a JTextField, which is what the constructor puts in it.
                            TextEditor otherEditor = (TextEditor) editor;
                            // Detaching the other corner's listener stops it from copying the same
                            // text back out, which would recurse through all four editors;
                            // fireStateChanged is then called by hand because that listener is
                            // off.
                            otherDocument.removeDocumentListener(otherEditor.listener);

                            textField.setText(text);
                            otherEditor.fireStateChanged();

                            otherDocument.addDocumentListener(otherEditor.listener);
                        }
                    });
                }
            });
            field.getDocument().addDocumentListener(listener);
        }

        @Override
        public JComponent getComponent() {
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

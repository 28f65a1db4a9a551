package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.config.styles.StyleAttribute;

import java.awt.Color;
import java.awt.Component;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits a shadow as colour, x offset, y offset and blur, each in its own field.
 */
public class ShadowEditor extends AbstractColorAttributeEditor {

    private final JPanel panel = new JPanel(new MigLayout("ins 0", "[][]"));

    private final JTextField xOffset = new JTextField();
    private final JTextField yOffset = new JTextField();
    private final JTextField blur = new JTextField();

    public ShadowEditor(StyleAttribute attribute) {
        super(attribute);

        // The colour field from the base class is laid out first; "split 3" puts the three numeric
        // fields on one row.
        add(field, "Color", "pushx, growx");
        add(xOffset, "XOffset", "split 3, pushx, growx");
        add(yOffset, "YOffset", "pushx, growx");
        add(blur, "Blur", "pushx, growx");

        Listen.toDocumentChange(xOffset, text -> fireStateChanged());
        Listen.toDocumentChange(yOffset, text -> fireStateChanged());
        Listen.toDocumentChange(blur, text -> fireStateChanged());
    }

    private void add(Component comp, String title, Object constraints) {
        JPanel wrapper = new JPanel(new MigLayout("ins 0"));
        wrapper.add(new HeaderLabel(BundleUtil.i18n("perspective.StyleEditor.Shadow." + title)), "wrap");
        wrapper.add(comp, "pushx, growx");
        panel.add(wrapper, constraints);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public String getValue() {
        // use streams to filter out any blank fields,
        // then join the remaining parts with a space
        return Stream.of(field.getText(), xOffset.getText(), yOffset.getText(), blur.getText())
            .filter(s -> !StringUtils.isBlank(s))
            .collect(Collectors.joining(" "));
    }

    /*
     * With the way the shadow attribute value is stored: color xOffset yOffset blur,
     * we try various ways of parsing out the editor content in case the associated text
     * field does not follow the typical order of field definition.
     *
     * `parseFour` should be invoked with an array of length 4 whose string values specify a shadow as follows:
     *      <color> <xoffset> <yoffset> <blur>
     * `parseFour2` should be invoked with an array of length 4 whose string values specify a shadow as follows:
     *      <xoffset> <yoffset> <blur> <color>
     *
     * The same methods are replicated for arrays of length 3 below.
     * */
    private void parseFour(String[] tokens) {
        // Tries colour first; if the first token is no colour, the colour-last order is tried.
        try {
            Color c = TypeUtilities.toColor(tokens[0]);
            field.getColorPicker().setBackground(c);
            field.setValue(tokens[0]);
            xOffset.setText(tokens[1]);
            yOffset.setText(tokens[2]);
            blur.setText(tokens[3]);
        } catch (Exception e) {
            parseFour2(tokens);
        }
    }

    private void parseFour2(String[] tokens) {
        try {
            Color c = TypeUtilities.toColor(tokens[3]);
            field.getColorPicker().setBackground(c);
            field.setValue(tokens[3]);
            xOffset.setText(tokens[0]);
            yOffset.setText(tokens[1]);
            blur.setText(tokens[2]);
        } catch (Exception e) {
            // bad parse or array of length != 4
        }
    }

    private void parseThree(String[] tokens) {
        try {
            Color c = TypeUtilities.toColor(tokens[0]);
            field.getColorPicker().setBackground(c);
            field.setValue(tokens[0]);
            xOffset.setText(tokens[1]);
            yOffset.setText(tokens[2]);
            blur.setText("");
        } catch (Exception e) {
            // Falls back to colour-last.
            parseThree2(tokens);
        }
    }

    private void parseThree2(String[] tokens) {
        try {
            Color c = TypeUtilities.toColor(tokens[2]);
            field.setValue(tokens[2]);
            field.getColorPicker().setBackground(c);
            xOffset.setText(tokens[0]);
            yOffset.setText(tokens[1]);
            blur.setText("");
        } catch (Exception ex) {
            field.setValue("");
            xOffset.setText(tokens[0]);
            yOffset.setText(tokens[1]);
            blur.setText(tokens[2]);
        }
    }
    /**
     * Two tokens are only offsets; colour and blur keep their previous values.
     */
    private void parseTwo(String[] tokens) {
        xOffset.setText(tokens[0]);
        yOffset.setText(tokens[1]);
    }

    /**
     * Splits on single spaces, so doubled spaces make empty tokens and change the count; "red  1
     * 2" gives 4 tokens.
     */
    @Override
    public void setValue(String value) {
        // split the value and populate the appropriate fields
        String[] tokens = value.split(" ");

        // set to 4, 3, or 2 depending on number of tokens
        if (tokens.length == 4) {
            parseFour(tokens);
        } else if (tokens.length == 3) {
            parseThree(tokens);
        } else if (tokens.length == 2) {
            parseTwo(tokens);
        } else {
            field.setValue("");
            xOffset.setText("");
            yOffset.setText("");
            blur.setText("");
        }

    }

}

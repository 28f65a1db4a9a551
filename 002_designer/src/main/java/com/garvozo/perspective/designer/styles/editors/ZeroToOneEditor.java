package com.garvozo.perspective.designer.styles.editors;

import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.styles.StyleAttributeEditor;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JSlider;

import org.apache.commons.lang3.StringUtils;

/**
 * Slider for a 0 to 1 value stored at a resolution of hundredths.
 */
public class ZeroToOneEditor extends StyleAttributeEditor {

    private final JSlider slider = new JSlider(0, 100);

    public ZeroToOneEditor(StyleAttribute attribute) {
        super(attribute);
        slider.setBackground(DeclarationBlockEditor.BACKGROUND);

        slider.addChangeListener(e -> fireStateChanged());
    }

    @Override
    public JComponent getComponent() {
        return slider;
    }

    @Override
    public String getValue() {
        // Locale.ROOT forces a dot decimal separator; 50 gives "0.50", 100 gives "1.00", then
        // trimmed to "1".
        String raw = String.format(Locale.ROOT, "%.2f", (double) slider.getValue() / 100);

        // Only whole values get their ".00" dropped, so 0 becomes "0" while 0.5 stays "0.50".
        return StringUtils.removeEnd(raw, ".00");
    }

    @Override
    public void setValue(String value) {
        // set slider to 100 for empty string or other unparsable input
        try {
            // Out-of-range input is clamped, so "1.7" gives 100 and "-2" gives 0; the value
            // is rounded to the nearest hundredth, so 0.559 gives 56.
            double d = Double.parseDouble(value);
            d = Math.min(1, Math.max(0, d));
            slider.setValue((int) Math.round(d * 100));
        } catch (Exception ex) {
            // Unparsable input, including empty and null, gives full value 1.
            slider.setValue(100);
        }
    }
}

package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.config.CamelCase;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.designer.styles.attributes.AlternateName;

import javax.swing.JComponent;

/**
 * A specialized editor for a particular {@link StyleAttribute}.
 */
public abstract class StyleAttributeEditor extends AbstractChangeable {

    protected final StyleAttribute attribute;

    protected StyleAttributeEditor(StyleAttribute attribute) {
        this.attribute = attribute;
    }

    public StyleAttribute getAttribute() {
        return attribute;
    }

    /**
     * Fetches the presentation component for this editor.
     */
    public abstract JComponent getComponent();

    /**
     * Gets the value of the editor as a string.
     */
    public abstract String getValue();

    /**
     * Sets the value of this editor.
     */
    public abstract void setValue(String value);

    protected static String optionToString(Enum<?> option) {
        // An enum implementing CamelCase has its name converted to CSS form; any other enum name
        // is used as given.
        String name = AlternateName.name(option);
        if (option instanceof CamelCase) {
            return CamelCase.camelCaseToCss(name);
        }
        return name;
    }
}

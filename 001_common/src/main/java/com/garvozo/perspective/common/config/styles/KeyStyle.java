package com.garvozo.perspective.common.config.styles;

/**
 * How style property names are written as JSON keys: REACT uses camel case ("backgroundColor"),
 * as component style props do; CSS uses the stylesheet form ("background-color").
 */
public enum KeyStyle {
    REACT {
        @Override
        public String keyOf(StyleAttribute attribute) {
            // The constant name is already the React form.
            return attribute.name();
        }

        @Override
        public StyleAttribute attributeOf(String key) {
            // Exact, case-sensitive match; an unknown or null key gives null.
            return StyleAttribute.fromReactName(key);
        }
    },
    CSS {
        @Override
        public String keyOf(StyleAttribute attribute) {
            return attribute.getCss();
        }

        @Override
        public StyleAttribute attributeOf(String key) {
            // Exact match on the precomputed CSS name; "Background-Color" gives null.
            return StyleAttribute.fromCssName(key);
        }
    };

    public abstract String keyOf(StyleAttribute attribute);

    /**
     * The attribute the key names in this style, or null if it names none.
     */
    public abstract StyleAttribute attributeOf(String key);
}

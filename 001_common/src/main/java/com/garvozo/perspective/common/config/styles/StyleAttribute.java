package com.garvozo.perspective.common.config.styles;

import com.garvozo.perspective.common.config.CamelCase;

/**
 * The CSS properties the style editors know. Each constant's name is the property in React
 * (camel case) form, e.g. backgroundColor; {@link #getCss()} gives the CSS form, background-color.
 */
public enum StyleAttribute {
    // Text
    fontFamily(StyleCategory.Text, false),
    /**
     * Constant names are the JSON keys in REACT key style, so renaming a constant breaks stored
     * styles that use the old key.
     */
    fontSize(StyleCategory.Text, true),
    color(StyleCategory.Text, true),
    fontWeight(StyleCategory.Text, true),
    fontStyle(StyleCategory.Text, false),
    lineHeight(StyleCategory.Text, true),
    letterSpacing(StyleCategory.Text, true),
    wordSpacing(StyleCategory.Text, true),
    textAlign(StyleCategory.Text, false),
    textJustify(StyleCategory.Text, false),
    textIndent(StyleCategory.Text, true),
    whiteSpace(StyleCategory.Text, false),
    overflowWrap(StyleCategory.Text, false),
    textOverflow(StyleCategory.Text, false),
    textTransform(StyleCategory.Text, false),
    textDecoration(StyleCategory.Text, false),
    wordWrap(StyleCategory.Text, false),
    textShadow(StyleCategory.Text, true),

    // Background
    backgroundColor(StyleCategory.Background, true),
    backgroundImage(StyleCategory.Background, false),
    backgroundPosition(StyleCategory.Background, true),
    backgroundClip(StyleCategory.Background, false),
    backgroundRepeat(StyleCategory.Background, false),
    backgroundAttachment(StyleCategory.Background, false),
    backgroundSize(StyleCategory.Background, true),
    boxShadow(StyleCategory.Background, true),

    // Margin and padding
    margin(StyleCategory.MarginAndPadding, true),
    marginTop(StyleCategory.MarginAndPadding, true),
    marginRight(StyleCategory.MarginAndPadding, true),
    marginBottom(StyleCategory.MarginAndPadding, true),
    marginLeft(StyleCategory.MarginAndPadding, true),
    padding(StyleCategory.MarginAndPadding, true),
    paddingTop(StyleCategory.MarginAndPadding, true),
    paddingRight(StyleCategory.MarginAndPadding, true),
    paddingBottom(StyleCategory.MarginAndPadding, true),
    paddingLeft(StyleCategory.MarginAndPadding, true),

    // Border: the shorthand border style is discrete and left out of animations; the per-side
    // styles are kept so a keyframe can switch a side on or off.
    borderStyle(StyleCategory.Border, false),
    borderWidth(StyleCategory.Border, true),
    borderColor(StyleCategory.Border, true),
    borderTopStyle(StyleCategory.Border, true),
    borderTopWidth(StyleCategory.Border, true),
    borderTopColor(StyleCategory.Border, true),
    borderRightStyle(StyleCategory.Border, true),
    borderRightWidth(StyleCategory.Border, true),
    borderRightColor(StyleCategory.Border, true),
    borderBottomStyle(StyleCategory.Border, true),
    borderBottomWidth(StyleCategory.Border, true),
    borderBottomColor(StyleCategory.Border, true),
    borderLeftStyle(StyleCategory.Border, true),
    borderLeftWidth(StyleCategory.Border, true),
    borderLeftColor(StyleCategory.Border, true),
    borderRadius(StyleCategory.Border, true),
    borderTopLeftRadius(StyleCategory.Border, true),
    borderTopRightRadius(StyleCategory.Border, true),
    borderBottomRightRadius(StyleCategory.Border, true),
    borderBottomLeftRadius(StyleCategory.Border, true),
    outlineStyle(StyleCategory.Border, false),
    outlineWidth(StyleCategory.Border, true),
    outlineColor(StyleCategory.Border, true),

    // Shape (SVG)
    fill(StyleCategory.Shape, true),
    stroke(StyleCategory.Shape, true),
    strokeWidth(StyleCategory.Shape, true),

    // Miscellaneous
    opacity(StyleCategory.Miscellaneous, true),
    cursor(StyleCategory.Miscellaneous, false),
    overflow(StyleCategory.Miscellaneous, false),
    overflowX(StyleCategory.Miscellaneous, false),
    overflowY(StyleCategory.Miscellaneous, false);

    /**
     * The groups the style editor shows, in display order.
     */
    public enum StyleCategory {
        Text,
        Background,
        MarginAndPadding,
        Border,
        Shape,
        Miscellaneous
    }

    private final StyleCategory category;
    private final boolean animatable;
    private final String css;

    /**
     * category places the property in an editor group; animatable marks whether it can appear in
     * keyframes.
     */
    StyleAttribute(StyleCategory category, boolean animatable) {
        this.category = category;
        this.animatable = animatable;
        // Computed once here, so fromCssName compares ready-made strings.
        this.css = CamelCase.camelCaseToCss(name());
    }

    public StyleCategory getCategory() {
        return category;
    }

    /**
     * True if the property can change smoothly between keyframes of an animation.
     */
    public boolean isAnimatable() {
        return animatable;
    }

    /**
     * The property name in CSS form, e.g. "border-top-color".
     */
    public String getCss() {
        return css;
    }

    /**
     * The attribute whose React name is given, or null.
     */
    public static StyleAttribute fromReactName(String name) {
        // Linear scan of every constant, case-sensitive. A null name matches nothing and gives
        // null.
        for (StyleAttribute attribute : values()) {
            if (attribute.name().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * The attribute whose CSS name is given, or null.
     */
    public static StyleAttribute fromCssName(String name) {
        for (StyleAttribute attribute : values()) {
            // "padding-top" finds paddingTop, but "Padding-Top" or a null name gives null.
            if (attribute.css.equals(name)) {
                return attribute;
            }
        }
        return null;
    }
}

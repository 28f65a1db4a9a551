/*
 * Supplies animation timing choices as suggestions: the shorthand is the constant name, and the
 * value is either a stored function string or the name passed through CamelCase.camelCaseToCss.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum AnimationTimingFunction implements Suggestion {

    linear,

    ease,

    easeIn,

    easeOut,

    easeInOut,

    stepStart,

    stepEnd,

    exaggerate("cubic-bezier(0.68, -0.55, 0.265, 1.55)");

    private final String function;

    /**
     * Constants without an argument keep a null function, which makes getValue fall back to the
     * converted name.
     */
    AnimationTimingFunction() {
        this(null);
    }

    AnimationTimingFunction(final String function) {
        this.function = function;
    }

    @Override
    public String getShorthand() {
        return name();
    }

    @Override
    public String getValue() {
        if (function != null) {
            return function;
        } else {
            return CamelCase.camelCaseToCss(name());
        }
    }

}

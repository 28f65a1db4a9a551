package com.garvozo.perspective.common.config.styles;

import com.garvozo.perspective.common.config.CamelCase;

/**
 * The animation-direction values. Constant names are camel case; {@link #getCss()} gives the CSS keyword.
 */
public enum AnimationDirection implements CamelCase {
    normal,
    reverse,
    alternate,
    /**
     * Saved animations store this constant name and are read back with valueOf, so renaming it
     * breaks them. alternateReverse gives "alternate-reverse".
     */
    alternateReverse;

    public String getCss() {
        return CamelCase.camelCaseToCss(name());
    }
}

package com.garvozo.perspective.common.config.styles;

import com.garvozo.perspective.common.config.CamelCase;

/**
 * The animation-fill-mode values. Constant names are camel case; {@link #getCss()} gives the CSS keyword.
 */
public enum AnimationFillMode implements CamelCase {
    /**
     * Saved animations store these constant names and are read back with valueOf, so renaming any
     * breaks them.
     */
    none,
    forwards,
    backwards,
    both;

    public String getCss() {
        return CamelCase.camelCaseToCss(name());
    }
}

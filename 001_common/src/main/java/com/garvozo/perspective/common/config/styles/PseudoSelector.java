package com.garvozo.perspective.common.config.styles;

import com.garvozo.perspective.common.config.CamelCase;

/**
 * The element states (CSS pseudo-classes) a style class variant can apply to, e.g. active for ":active". Constant names are camel case; {@link #getCss()} gives the CSS keyword.
 */
public enum PseudoSelector implements CamelCase {
    active,
    hover,
    focus,
    focusWithin,
    focusVisible,
    visited,
    link,
    checked,
    disabled,
    enabled,
    empty,
    firstChild,
    lastChild,
    onlyChild,
    firstOfType,
    lastOfType,
    onlyOfType;

    /**
     * The keyword alone, e.g. focusWithin gives "focus-within" and firstOfType gives
     * "first-of-type".
     */
    public String getCss() {
        return CamelCase.camelCaseToCss(name());
    }
}

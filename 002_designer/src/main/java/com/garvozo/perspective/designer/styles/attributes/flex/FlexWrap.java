/*
 * Flex wrap constants where only wrap and wrapReverse form a reversible pair.
 */
package com.garvozo.perspective.designer.styles.attributes.flex;

import org.apache.commons.lang3.StringUtils;

public enum FlexWrap implements Reverse {

    nowrap,

    wrap,

    wrapReverse;

    @Override
    public String getReverse() {
        // nowrap has no partner and returns null, matching isReversable being false for it.
        switch (this) {
            case wrap:        return wrapReverse.name();
            case wrapReverse: return wrap.name();
            default:          return null;
        }
    }

    @Override
    public boolean isReversed() {
        return this == wrapReverse;
    }

    @Override
    public boolean isReversable() {
        return this != nowrap;
    }

    @Override
    public String toString() {
        // nowrap gets a custom label, and the rest are capitalised, so wrapReverse shows as
        // "WrapReverse".
        switch (this) {
            case nowrap: return "Don't Wrap";
            default:     return StringUtils.capitalize(name());
        }
    }

}

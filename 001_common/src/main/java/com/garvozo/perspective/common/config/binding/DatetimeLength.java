/*
 * Four datetime lengths; toString gives the name fully capitalized, so FULL prints as "Full".
 */
package com.garvozo.perspective.common.config.binding;

import org.apache.commons.lang3.text.WordUtils;

public enum DatetimeLength {
    FULL,
    LONG,
    MEDIUM,
    SHORT;

    public String toString() {
        return WordUtils.capitalizeFully(this.name());
    }
}

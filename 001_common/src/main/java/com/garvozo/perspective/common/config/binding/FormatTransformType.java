/*
 * Format transform kinds; toString capitalizes the name, so NUMERIC prints as "Numeric".
 */
package com.garvozo.perspective.common.config.binding;

import org.apache.commons.lang3.text.WordUtils;

public enum  FormatTransformType {
    DATETIME,
    NUMERIC;

    public String toString() {
        return WordUtils.capitalizeFully(this.name());
    }
}

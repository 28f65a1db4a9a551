/*
 * Lists tag path modes; toString gives capitalized names, such as "Indirect" for INDIRECT.
 */
package com.garvozo.perspective.common.config.binding;

import org.apache.commons.lang3.text.WordUtils;

public enum TagPathMode {
    DIRECT,
    INDIRECT,
    EXPRESSION;

    @Override
    public String toString() {
        return WordUtils.capitalizeFully(name());
    }
}

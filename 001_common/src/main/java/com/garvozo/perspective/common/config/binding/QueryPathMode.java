/*
 * Defines the two query path modes, each shown as its capitalized constant name.
 */
package com.garvozo.perspective.common.config.binding;

import org.apache.commons.text.WordUtils;

public enum QueryPathMode {
    DIRECT, EXPRESSION;

    @Override
    public String toString() {
        // capitalizeFully lowercases the rest of each word, so EXPRESSION prints as "Expression".
        return WordUtils.capitalizeFully(name());
    }
}

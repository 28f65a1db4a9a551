/*
 * Lists text justify values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum TextJustify implements CamelCase {

    none,

    auto,

    interWord,

    interCharacter;

}

/*
 * Lists overflow wrap values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum OverflowWrap implements CamelCase {

    normal,
    breakWord;

}

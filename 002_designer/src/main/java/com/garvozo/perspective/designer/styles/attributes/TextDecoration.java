/*
 * Lists text decoration values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum TextDecoration implements CamelCase {

    none,

    overline,

    lineThrough,

    underline;

}

/*
 * Lists text alignment values as constants implementing CamelCase, including the camel-cased
 * justifyAll.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum TextAlign implements CamelCase {

    start,

    end,

    left,

    right,

    center,

    justify,

    justifyAll;

}

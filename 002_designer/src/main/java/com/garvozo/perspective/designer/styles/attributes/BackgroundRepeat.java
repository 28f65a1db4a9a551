/*
 * Lists background repeat values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum BackgroundRepeat implements CamelCase {

    repeat,

    repeatX,

    repeatY,

    noRepeat;

}

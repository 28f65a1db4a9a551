/*
 * Lists white-space values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum WhiteSpace implements CamelCase {

    normal,

    nowrap,

    pre,

    preWrap,

    preLine;
}

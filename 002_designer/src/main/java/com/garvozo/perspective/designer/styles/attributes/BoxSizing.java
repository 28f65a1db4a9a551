/*
 * Lists box sizing values as constants implementing CamelCase.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum BoxSizing implements CamelCase {

    borderBox,

    contentBox;

}

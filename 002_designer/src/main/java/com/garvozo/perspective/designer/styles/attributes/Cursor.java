/*
 * Lists cursor keywords as constants implementing CamelCase, with multi-word ones such as
 * allScroll written in camel case.
 */
package com.garvozo.perspective.designer.styles.attributes;

import com.garvozo.perspective.common.config.CamelCase;

public enum Cursor implements CamelCase {

    auto,

    none,

    alias,

    allScroll,

    copy,

    crosshair,

    grab,

    grabbing,

    help,

    notAllowed,

    pointer,

    progress,

    text,

    wait,

    zoomIn;


}

package com.garvozo.perspective.common.config.styles;

import java.util.TreeMap;

/**
 * The keyframes of an animation: a declaration block for each stop, keyed by percent (0 to 100)
 * and kept in order.
 */
public class KeyFramesConfig extends TreeMap<Integer, StyleDeclarations> {

    /**
     * TreeMap keeps the stops sorted by percent, whatever the insertion order.
     */
    public KeyFramesConfig() {
    }
}

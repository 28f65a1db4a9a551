package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.perspective.common.config.ComponentConfig;

/**
 * Data received for added or deleted components; the arrays are filled from JSON.
 */
public class ComponentAddedOrDeletedInfo {
    /**
     * Positions within the container at which components are put back on re-add.
     */
    int[] childrenIndexes;

    String container; // the component path of the container

    ComponentConfig[] components;

    String[] paths; // component paths of the affected components
}

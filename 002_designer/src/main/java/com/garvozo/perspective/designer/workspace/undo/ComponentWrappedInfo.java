/*
 * Holds the config, path and type recorded for one wrapped component.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.perspective.common.config.ComponentConfig;

public class ComponentWrappedInfo {

    ComponentConfig component;
    String path;
    String type;
}

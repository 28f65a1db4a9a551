/*
 * Chooses a type descriptor from an optional component path.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.perspective.common.script.TypeDescriptors;
import com.garvozo.perspective.designer.model.ComponentPath;

import java.util.Optional;

public class TypeDescriptorUtil {
    private TypeDescriptorUtil() {}

    public static TypeDescriptor selfType(Optional<ComponentPath> path) {
        // No path at all yields ELEMENT. Among present paths, only the VIEW and PAGE sentinels
        // (matched with equals) get their own descriptor, and every other path yields COMPONENT.
        if (path.isEmpty()) {
            return TypeDescriptors.ELEMENT;
        } else {
            ComponentPath componentPath = path.get();
            if (componentPath.equals(ComponentPath.VIEW)) {
                return TypeDescriptors.VIEW;
            } else if (componentPath.equals(ComponentPath.PAGE)) {
                return TypeDescriptors.PAGE;
            } else {
                return TypeDescriptors.COMPONENT;
            }
        }
    }
}

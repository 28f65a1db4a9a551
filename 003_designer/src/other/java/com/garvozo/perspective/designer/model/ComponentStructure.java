/*
 * Holds one component's name, type, path, flags, child structures and pipes, and compares two such
 * holders while ignoring what the children contain.
 */
package com.garvozo.perspective.designer.model;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ComponentStructure extends CommonStructure {

    public String name;
    public String type;
    public String path;
    public boolean hasCustomMethods;
    public boolean hasMessageHandlers;
    public boolean hasExtensionFunctions;
    public ComponentStructure[] children;
    public String[] pipes;

    /**
     * A null children array counts as zero children.
     */
    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    public boolean equalsIgnoreChildStructureAndPipes(@Nullable Object obj) {
        if (!(obj instanceof ComponentStructure csObj)) {
            return false;
        }
        // Children are compared only by whether they are null and by length; the XOR is true when
        // exactly one side is null.
        if (csObj.children == null ^ children == null ||
                !ArrayUtils.isSameLength(csObj.children, children)) {
            return false;
        }
        // path, pipes and hasExtensionFunctions play no part in this comparison.
        return StringUtils.equals(csObj.name, name)
                && StringUtils.equals(csObj.type, type)
                && csObj.hasCustomMethods == hasCustomMethods
                && csObj.hasMessageHandlers == hasMessageHandlers;
    }
}

package com.garvozo.perspective.designer.model;

/**
 * Represents the structure of a component received from the gateway, as well as its children.
 */
@SuppressWarnings("unused")
public class ComponentStructure extends CommonStructure {

    /**
     * The name of the component.
     */
    public String name;

    /**
     * The ID of the component type.
     */
    public String type;

    /** The full path of this component. */
    public String path;

    /** True if this component has any custom methods. */
    public boolean hasCustomMethods;

    /** True if this component has any message handlers. */
    public boolean hasMessageHandlers;

    /** True if this component has any extension functions. */
    public boolean hasExtensionFunctions;

    /**
     * If this is a container, the children.
     */
    public ComponentStructure[] children;

    /**
     * The names of the pipes of this component.
     */
    public String[] pipes;

    /**
     * A null children array counts as zero children.
     */
    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    // Compares name, type and script flags; children only by count, pipes not at all
    public boolean equalsIgnoreChildStructureAndPipes(Object obj) {
        // Children arrays must match in nullness and length, but the child contents are not
        // compared.
        if(!(obj instanceof ComponentStructure)) {
            return false;
        } else if((((ComponentStructure) obj).children == null && children != null)
                || (((ComponentStructure) obj).children != null && children == null)
                || (((ComponentStructure) obj).children != null
                    && ((ComponentStructure) obj).children.length != children.length)) {
            return false;
        } else {
            // Name and type must be non-null on the other object or this throws; the hasBindings,
            // hasEvents and property-change flags are not compared.
            return ((ComponentStructure) obj).name.equals(name)
                    && ((ComponentStructure) obj).type.equals(type)
                    && ((ComponentStructure) obj).hasCustomMethods == hasCustomMethods
                    && ((ComponentStructure) obj).hasMessageHandlers == hasMessageHandlers;
        }
    }
}

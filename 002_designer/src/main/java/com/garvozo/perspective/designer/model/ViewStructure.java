package com.garvozo.perspective.designer.model;

/**
 * Represents the structure of a view received from the gateway.
 */
@SuppressWarnings("unused")
public class ViewStructure extends CommonStructure {

    /**
     * The path of the view resource
     */
    public String resourcePath;

    /** The view's mount path */
    public String mountPath;

    /** Whether this view has permissions set */
    public boolean hasPermissions;

    /** The root component for the view. */
    public ComponentStructure root;
}

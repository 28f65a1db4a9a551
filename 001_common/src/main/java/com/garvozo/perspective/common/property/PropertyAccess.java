package com.garvozo.perspective.common.property;

/**
 * What consumers (binding, component, script etc) can do to the property?
 */
public enum PropertyAccess {

    /**
     * Set and read by everyone binding, component, script.
     */
    PUBLIC,

    /**
     * Read by everyone binding, component, script but only written to internally.
     */
    PRIVATE,

    /**
     * No comment is given in the code for this level; its rules come only from code that checks
     * it.
     */
    PROTECTED,

    /**
     * Only read by the system.
     */
    SYSTEM
}

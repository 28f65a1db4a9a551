/*
 * Public-field holder for a context-menu action under the call-method protocol, naming a method,
 * its arguments and view/component paths.
 */
package com.garvozo.perspective.gateway.messages;

public class ContextMenuMethod {

    public static final String PROTOCOL = "call-method";

    public String name;
    public String[] keywords;
    public Object[] values;

    public String viewResourcePath;
    public String viewMountPath;
    public String componentAddressPath;
}

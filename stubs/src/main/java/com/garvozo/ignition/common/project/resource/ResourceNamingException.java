// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ResourceNamingException (not in the repository).
package com.garvozo.ignition.common.project.resource;

/** A resource name that is taken or not allowed. */
public class ResourceNamingException extends RuntimeException {
    public ResourceNamingException(String message) {
        super(message);
    }
}

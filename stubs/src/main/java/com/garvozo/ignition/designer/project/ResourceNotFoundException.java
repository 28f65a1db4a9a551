// Stand-in for the host platform's com.garvozo.ignition.designer.project.ResourceNotFoundException (not in the repository).
package com.garvozo.ignition.designer.project;

/** Thrown when a resource to change is not in the project. */
public class ResourceNotFoundException extends Exception {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}

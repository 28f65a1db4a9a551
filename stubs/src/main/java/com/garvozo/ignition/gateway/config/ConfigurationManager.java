// Stand-in for the host platform's configuration manager (not in the repository).
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes changes to the gateway's configuration resources and keeps them in order.
 */
public class ConfigurationManager {

    private final List<ChangeOperation> changes = new ArrayList<>();

    /** Applies all the changes, or none: creating a resource that already exists refuses the whole push. */
    public synchronized void push(List<ChangeOperation> changeOperations) throws PushException {
        java.util.Set<String> created = new java.util.HashSet<>();
        for (ChangeOperation change : changes) {
            if (change instanceof ChangeOperation.CreateResourceOp) {
                created.add(String.valueOf(((ChangeOperation.CreateResourceOp) change).getResource().getResourcePath()));
            }
        }
        for (ChangeOperation change : changeOperations) {
            if (change instanceof ChangeOperation.CreateResourceOp) {
                String path = String.valueOf(((ChangeOperation.CreateResourceOp) change).getResource().getResourcePath());
                if (!created.add(path)) {
                    throw new PushException("Resource already exists: " + path);
                }
            }
        }
        changes.addAll(changeOperations);
    }
}

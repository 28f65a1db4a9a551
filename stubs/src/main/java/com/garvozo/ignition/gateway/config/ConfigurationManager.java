// Stand-in for the host platform's configuration manager (not in the repository).
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes changes to the gateway's configuration resources and keeps them in order.
 */
public class ConfigurationManager {

    private final List<ChangeOperation> changes = new ArrayList<>();

    public synchronized void push(List<ChangeOperation> changeOperations) {
        changes.addAll(changeOperations);
    }

    public synchronized List<ChangeOperation> getChanges() {
        return new ArrayList<>(changes);
    }
}

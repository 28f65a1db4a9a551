// Stand-in for the host platform's gateway module manager (not in the repository).
package com.garvozo.ignition.gateway.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The installed modules, and the observers told when they change.
 */
public class ModuleManager {

    private final List<GatewayModule> modules = new CopyOnWriteArrayList<>();
    private final List<ModuleObserver> observers = new CopyOnWriteArrayList<>();

    public void addModule(GatewayModule module) {
        modules.add(module);
        observers.forEach(o -> o.moduleAdded(module));
    }

    public GatewayModule getModule(String id) {
        return modules.stream().filter(m -> m.getId().equals(id)).findFirst().orElse(null);
    }

    public List<GatewayModule> getModules() {
        return new ArrayList<>(modules);
    }

    public void addModuleObserver(ModuleObserver observer) {
        observers.add(observer);
    }

    public void removeModuleObserver(ModuleObserver observer) {
        observers.remove(observer);
    }
}

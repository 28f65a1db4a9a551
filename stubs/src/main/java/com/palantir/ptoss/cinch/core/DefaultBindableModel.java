// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.core.DefaultBindableModel (not served by any registry).
package com.palantir.ptoss.cinch.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A model base: update() tells every listener (the bound components) to read the model again. */
public class DefaultBindableModel implements BindableModel {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public void update() {
        listeners.forEach(Runnable::run);
    }
}

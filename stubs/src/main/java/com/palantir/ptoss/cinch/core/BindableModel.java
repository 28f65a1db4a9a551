// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.core.BindableModel (not served by any registry).
package com.palantir.ptoss.cinch.core;

/** A model whose changes are announced to the components bound to it. */
public interface BindableModel {
    void addListener(Runnable listener);

    void update();
}

// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.core.Bindable (not served by any registry).
package com.palantir.ptoss.cinch.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose fields are bound to a model by {@link Bindings#bind(Object)}. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Bindable {
}

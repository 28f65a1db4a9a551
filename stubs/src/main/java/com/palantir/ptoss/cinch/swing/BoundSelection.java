// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.swing.BoundSelection (not served by any registry).
package com.palantir.ptoss.cinch.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds the selected item of a combo box field to the model property named by {@link #to()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BoundSelection {
    String to();
}

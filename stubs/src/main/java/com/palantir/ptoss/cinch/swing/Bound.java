// Stand-in for the cinch binding library's com.palantir.ptoss.cinch.swing.Bound (not served by any registry).
package com.palantir.ptoss.cinch.swing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a component field to the model property named by {@link #to()}; a button with a
 * {@link #value()} stands for that one enum constant of the property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bound {
    String to();

    String value() default "";
}

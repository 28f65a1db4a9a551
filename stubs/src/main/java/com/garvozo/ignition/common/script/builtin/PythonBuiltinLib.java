// Stand-in for the host platform's com.garvozo.ignition.common.script.builtin.PythonBuiltinLib (not in the repository).
package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PythonBuiltinLib {
    String mountPath() default "";

    String scope() default "";
}

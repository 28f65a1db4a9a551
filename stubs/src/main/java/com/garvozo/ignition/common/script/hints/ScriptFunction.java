// Stand-in for the host platform's com.garvozo.ignition.common.script.hints.ScriptFunction (not in the repository).
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptFunction {
    String docBundlePrefix() default "";
}

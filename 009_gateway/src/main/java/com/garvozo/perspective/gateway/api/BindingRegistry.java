/*
 * Registers binding factories and transform factories, each under a type string.
 */
package com.garvozo.perspective.gateway.api;

public interface BindingRegistry {

    void register(String type, BindingFactory factory);

    void registerTransform(String type, TransformFactory factory);

}

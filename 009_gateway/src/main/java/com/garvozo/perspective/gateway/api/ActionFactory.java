/*
 * Builds an Action from its context; the implementations shown are lambdas registered by type ID.
 */
package com.garvozo.perspective.gateway.api;

@FunctionalInterface
public interface ActionFactory {
    Action create(ActionContext context);
}

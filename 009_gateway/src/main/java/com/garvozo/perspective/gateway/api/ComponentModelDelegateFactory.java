/*
 * Builds a non-null delegate for the given component.
 */
package com.garvozo.perspective.gateway.api;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface ComponentModelDelegateFactory {

    @Nonnull
    ComponentModelDelegate create(@Nonnull Component component);

}

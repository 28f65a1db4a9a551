package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public interface Transform {
    /**
     * Lifecycle hooks, which do nothing by default.
     */
    default void startup() {
    }

    default void shutdown() {
    }

    /**
     * Perform the transformation and return the outcome
     *
     * @return the result of the transform.
     */
    CompletableFuture<QualifiedValue> transform(@Nonnull QualifiedValue input) throws Throwable;
}

/*
 * Adapts transforms that compute their result at once to the asynchronous Transform interface:
 * transform calls synchronousTransformInternal on the caller's thread and returns an already
 * completed future holding the result.
 */
package com.garvozo.perspective.gateway.binding.transforms;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.api.Transform;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * A convenience implementation for synchronous transforms, wrapping the result in an already completed future.
 */
public abstract class AbstractSynchronousTransform implements Transform {

    protected abstract QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue input) throws Throwable;

    @Override
    public CompletableFuture<QualifiedValue> transform(@Nonnull QualifiedValue value) throws Throwable {
        // Any Throwable from the subclass is thrown out of transform itself and does not complete
        // the future exceptionally.
        return CompletableFuture.completedFuture(synchronousTransformInternal(value));
    }
}

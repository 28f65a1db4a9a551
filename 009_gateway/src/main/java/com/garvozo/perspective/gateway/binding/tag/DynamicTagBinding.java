/*
 * Base for tag bindings whose path changes at runtime. It holds at most one DirectTagBinding
 * delegate built from the current path and forwards client edits to it. Subclasses report a new
 * path through onTagPathChanged or a failure through onError. Both methods are synchronized with
 * startup and shutdown, and a swap shuts the old delegate down before starting the new one.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.AbstractBinding;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class DynamicTagBinding extends AbstractBinding {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.DynamicTag");

    private final boolean bidirectional;
    private final double fallbackDelay;
    protected final boolean publishInitial;

    /**
     * Null until the first path arrives and again after onError. It is replaced only inside
     * synchronized methods.
     */
    @Nullable
    private DirectTagBinding tagBindingDelegate;

    DynamicTagBinding(
        @Nonnull BindingContext bindingContext,
        boolean bidirectional,
        double fallbackDelay,
        boolean publishInitial
    ) {
        super(bindingContext);
        this.bidirectional = bidirectional;
        this.fallbackDelay = fallbackDelay;
        this.publishInitial = publishInitial;
    }

    @Nonnull
    private DirectTagBinding createTagBinding(@Nonnull TagPath tagPath) {
        // The delegate shares this binding's context, so its publishes update the same property.
        return new DirectTagBinding(bindingContext, tagPath, bidirectional, fallbackDelay, publishInitial);
    }

    @Nonnull
    private Optional<DirectTagBinding> getTagBindingDelegate() {
        return Optional.ofNullable(this.tagBindingDelegate);
    }

    /**
     * Two delegates count as equal when both are null or their tag paths are equal; other settings
     * are not compared.
     */
    private static boolean tagBindingDelegatesAreEqual(@Nullable DirectTagBinding bindingA, @Nullable DirectTagBinding bindingB) {
        if (bindingA == null && bindingB == null) {
            return true;
        } else if (bindingA != null && bindingB != null) {
            return Objects.equals(bindingA.tagPath, bindingB.tagPath);
        } else {
            return false;
        }
    }

    // It'd be an error to be calling this without holding the monitor for the whole binding instance
    private void setTagBindingDelegate(@Nullable DirectTagBinding newTagBindingDelegate) {
        // With an equal path, the freshly created delegate is discarded unstarted and the existing
        // subscription continues.
        if (tagBindingDelegatesAreEqual(this.getTagBindingDelegate().orElse(null), newTagBindingDelegate)) {
            log.debug("Ignoring new tag binding delegate: both the old delegate and the new delegate are null or their tag paths are equal.");
        } else {
            this.getTagBindingDelegate().ifPresent(AbstractLifecycle::shutdown); // NOP if null
            this.tagBindingDelegate = newTagBindingDelegate;
            this.getTagBindingDelegate().ifPresent(AbstractLifecycle::startup); // NOP if null
        }
    }

    /**
     * Path changes that arrive while not running are dropped, so no delegate is created outside
     * the lifecycle.
     */
    synchronized void onTagPathChanged(@Nonnull TagPath newTagPath) {
        if (this.isRunning()) {
            log.tracef("Got new tag path '%s'", newTagPath.toStringFull());
            this.setTagBindingDelegate(this.createTagBinding(newTagPath));
        } else {
            log.debug("Ignoring tag path change: the binding is not running.");
        }
    }

    /**
     * Shuts down and drops the current delegate before publishing the error value, so no later tag
     * event overwrites the error.
     */
    synchronized void onError(@Nonnull QualifiedValue value) {
        if (this.isRunning()) {
            this.setTagBindingDelegate(null);
            bindingContext.publish(value);
        } else {
            log.debug("Ignoring error event: the binding is not running.");
        }
    }

    @Override
    protected synchronized void onStartup() {
        // A delegate kept from an earlier run is started again.
        this.getTagBindingDelegate().ifPresent(AbstractLifecycle::startup);
    }

    @Override
    protected synchronized void onShutdown() {
        this.getTagBindingDelegate().ifPresent(AbstractLifecycle::shutdown);
    }

    @Override
    public boolean isBidirectional() {
        return bidirectional;
    }

    // Target updates are delegated immediately to the current tag binding, if one has been set
    @Override
    public void onTargetUpdated(PropertyTreeChangeEvent propertyChangeEvent) {
        // Reads the delegate without taking the monitor; when none is set, the edit is dropped.
        this.getTagBindingDelegate().ifPresent(delegate -> delegate.onTargetUpdated(propertyChangeEvent));
    }

    @Override
    public void onUserRefresh() {
        log.debugf("Tag binding does not support user refresh.");
    }
}

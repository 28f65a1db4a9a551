/*
 * Treats a group of child driven values as one. It starts and stops all of them and gathers all of
 * their property references.
 */
package com.garvozo.perspective.gateway.driven;

import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public abstract class LockGuardedDrivenValueCollection<
    T,
    U,
    V extends DrivenValue<U>
    > extends LockGuardedDrivenValue<T> {

  protected LockGuardedDrivenValueCollection(@Nonnull Object lock) {
    super(lock);
  }

  @Nonnull
  protected abstract Collection<V> getCollection();

  @Override
  protected boolean isReadyInternal() {
    // An empty collection counts as ready, because allMatch on an empty stream returns true.
    return getCollection().stream().allMatch(DrivenValue::isReady);
  }

  @Override
  protected boolean isDirtyInternal() {
    // Dirty when at least one child is dirty. An empty collection is never dirty.
    return getCollection().stream().anyMatch(DrivenValue::isDirty);
  }

  @Override
  public void startup() {
    getCollection().forEach(DrivenValue::startup);
  }

  @Override
  public void shutdown() {
    getCollection().forEach(DrivenValue::shutdown);
  }

  @Override
  public Collection<PropertyReference> resolveReferences() {
    return getCollection().stream()
        .flatMap(value -> value.resolveReferences().stream())
        .collect(Collectors.toList());
  }
}

/*
 * Holds a fixed value that is always ready and never dirty.
 */
package com.garvozo.perspective.gateway.driven;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AbstractStaticDrivenValue<T> implements DrivenValue<T> {

  private final T value;

  public AbstractStaticDrivenValue(@Nullable T value) {
    this.value = value;
  }

  @Override
  public void startup() {
    // nothing to do
  }

  @Override
  public void shutdown() {
    // nothing to do
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean isDirty() {
    return false;
  }

  @Nonnull
  @Override
  public Optional<T> getAndClear() {
    // Nothing is cleared, so every call returns the same value. A null value gives empty.
    return Optional.ofNullable(value);
  }
}

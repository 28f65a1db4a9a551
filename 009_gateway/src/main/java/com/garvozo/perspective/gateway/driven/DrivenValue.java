package com.garvozo.perspective.gateway.driven;

import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A DrivenValue is a bindable "source" of truth for a data binding, e.g. expressions and properties.
 */
public interface DrivenValue<T> {

  /**
   * Starts the driven value.
   */
  void startup();

  /**
   * Shuts down the driven value.
   */
  void shutdown();

  /**
   * @return true if value is good for use.
   */
  boolean isReady();

  /**
   * True when a new value has arrived that has not yet been taken by getAndClear.
   */
  boolean isDirty();

  /**
   * Get value if it is ready. Implicitly clears dirty state. Dirty should be checked before
   * calling to prevent over-eager consumption.
   */
  @Nonnull
  Optional<T> getAndClear();

  /**
   * The properties the value reads; a value that reads none has none.
   */
  default Collection<PropertyReference> resolveReferences() {
    return Collections.emptyList();
  }
}

package com.garvozo.perspective.gateway.driven;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Support for lock guarding {@link DrivenValue}s.<br>
 * The public accessors must be invoked with the lock held.
 */
public abstract class LockGuardedDrivenValue<T> implements DrivenValue<T> {

  /**
   * The lock is shared from outside, so several values can be guarded by one monitor.
   */
  protected final Object lock;

  protected LockGuardedDrivenValue(@Nonnull Object lock) {
    this.lock = lock;
  }

  protected abstract boolean isReadyInternal();

  /**
   * Must be invoked with lock held.
   *
   * @see #lock
   */
  @Override
  @GuardedBy("lock")
  public boolean isReady() {
    // This check only runs when assertions are enabled; otherwise calling without the lock is not
    // caught.
    assert Thread.holdsLock(lock);
    return isReadyInternal();
  }

  protected abstract boolean isDirtyInternal();

  /**
   * Must be invoked with lock held.
   *
   * @see #lock
   */
  @Override
  @GuardedBy("lock")
  public boolean isDirty() {
    assert Thread.holdsLock(lock);
    return isDirtyInternal();
  }

  @Nonnull
  protected abstract Optional<T> getAndClearInternal();

  /**
   * Must be invoked with lock held.
   *
   * @see #lock
   */
  @Nonnull
  @Override
  @GuardedBy("lock")
  public Optional<T> getAndClear() {
    assert Thread.holdsLock(lock);
    return getAndClearInternal();
  }

}

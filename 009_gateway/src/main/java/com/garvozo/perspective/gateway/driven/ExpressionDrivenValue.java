/*
 * Connects a PerspectiveExpression to the driven-value protocol. startup subscribes to the
 * expression. Each accepted result is stored under the shared lock, marks this value dirty and
 * fires the change callback. Readiness depends on the quality of the latest stored value. A
 * consumer holding the lock checks isDirty and then calls getAndClear, which resets the dirty
 * flag.
 */
package com.garvozo.perspective.gateway.driven;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

public abstract class ExpressionDrivenValue<T> extends LockGuardedDrivenValue<T> {
  private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "ExpressionDrivenValue");

  private final PerspectiveExpression expr;
  private final Runnable valueChangedCallback;

  // GuardedBy(lock)
  protected QualifiedValue value;
  protected boolean dirty;

  protected ExpressionDrivenValue(
      @Nonnull Object lock,
      @Nonnull PerspectiveExpression expr,
      @Nonnull Runnable valueChangedCallback
  ) {
    super(lock);
    this.expr = expr;
    this.valueChangedCallback = valueChangedCallback;
  }

  protected abstract boolean isValidValue(QualifiedValue value);

  /**
   * Runs with the lock held, so valueChangedCallback also runs inside the lock. Rejected values
   * leave the previous value and the dirty flag unchanged.
   */
  private void onExpressionValueChanged(QualifiedValue value) {
    synchronized (lock) {
      if (isValidValue(value)) {
        this.value = value;
        this.dirty = true;
        valueChangedCallback.run();
      } else {
        log.debug("Received an invalid value from the expression. Ignoring...");
      }
    }
  }

  @Override
  protected boolean isReadyInternal() {
    // Not ready until a value arrives, and not ready while the latest value's quality is not good.
    return Optional.ofNullable(value)
        .map(QualifiedValue::getQuality)
        .map(QualityCode::isGood)
        .orElse(false);
  }

  @Override
  protected boolean isDirtyInternal() {
    return dirty;
  }

  @Override
  public void startup() {
    expr.startup(this::onExpressionValueChanged);
  }

  @Override
  public void shutdown() {
    expr.shutdown();
  }

  @Override
  public Collection<PropertyReference> resolveReferences() {
    return expr.resolveReferences();
  }

  @Nonnull
  @Override
  public Optional<T> getAndClear() {
    // The flag is cleared before the subclass reads the value, and the superclass call asserts
    // that the lock is held.
    dirty = false;

    return super.getAndClear();
  }
}

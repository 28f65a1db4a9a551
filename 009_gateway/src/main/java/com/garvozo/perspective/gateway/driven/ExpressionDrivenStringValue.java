/*
 * Feeds expression results through as strings.
 */
package com.garvozo.perspective.gateway.driven;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.Optional;

import javax.annotation.Nonnull;

public class ExpressionDrivenStringValue extends ExpressionDrivenValue<String> {

  protected ExpressionDrivenStringValue(
      @Nonnull Object lock,
      @Nonnull PerspectiveExpression expr,
      @Nonnull Runnable valueChangedCallback
  ) {
    super(lock, expr, valueChangedCallback);
  }

  @Override
  protected boolean isValidValue(QualifiedValue value) {
    // Every value is accepted, whatever its quality or type.
    return true;
  }

  @Nonnull
  @Override
  protected Optional<String> getAndClearInternal() {
    // A value that TypeUtilities converts to null becomes an empty Optional.
    return Optional.ofNullable(TypeUtilities.toString(value.getValue()));
  }

}

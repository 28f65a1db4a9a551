/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.garvozo.perspective.common.config;

public class ViewDeserializationException extends Exception {

  public ViewDeserializationException(String message) {
    super(message);
  }

  public ViewDeserializationException(String message, Throwable cause) {
    super(message, cause);
  }
}

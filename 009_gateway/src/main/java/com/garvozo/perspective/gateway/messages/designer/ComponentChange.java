package com.garvozo.perspective.gateway.messages.designer;

import com.garvozo.perspective.common.config.ComponentConfig;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One change in a structure update; which of addressPath and update may be null depends on
 * changeType.
 */
public class ComponentChange {

  /**
   * Path to the affected component in the component tree.
   * For RESYNC commands, this field may be null.
   */
  public String addressPath;

  /**
   * New configuration for view component.
   * For delete commands, this field may be null.
   */
  public ComponentConfig update;

  /**
   * Not written by toString, so two changes that differ only in this id print the same.
   */
  public int componentId;

  public ChangeType changeType;

  @Override
  public String toString() {
    return new ToStringBuilder(this)
            .append("addressPath", addressPath)
            .append("update", update)
            .append("changeType", changeType)
            .toString();
  }
}

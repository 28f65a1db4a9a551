package com.garvozo.perspective.common.config.constants;

/**
 * Shared by the designer delegate and the gateway implementation of the query binding ("query").
 */
public interface QueryBindingConstants {
}

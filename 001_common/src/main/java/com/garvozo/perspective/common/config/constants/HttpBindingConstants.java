package com.garvozo.perspective.common.config.constants;

/**
 * Shared by the designer delegate and the gateway implementation of the HTTP binding ("http").
 */
public interface HttpBindingConstants {
}

package com.garvozo.perspective.common.config.constants;

/**
 * Shared by the designer delegate and the gateway implementation of the tag history binding ("tag-history").
 */
public interface TagHistoryBindingConstants {
}

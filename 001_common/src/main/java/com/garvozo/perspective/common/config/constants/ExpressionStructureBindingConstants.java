package com.garvozo.perspective.common.config.constants;

/**
 * Shared by the designer delegate and the gateway implementation of the expression structure binding ("expr-struct").
 */
public interface ExpressionStructureBindingConstants {
}

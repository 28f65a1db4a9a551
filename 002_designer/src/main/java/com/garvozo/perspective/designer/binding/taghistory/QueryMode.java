/*
 * Maps each designer query mode to one binding return size and back again.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;

/**
 * A "friendly" version of the {@link TagHistoryBindingConfig.ReturnSize} type in TH binding config. 
 */
enum QueryMode {
    PointCount,
    Periodic,
    AsStored;

    static QueryMode fromReturnSize(TagHistoryBindingConfig.ReturnSize returnSize) {
        // A null return size makes the switch throw NullPointerException, and an unmapped value
        // reaches the default branch and throws.
        return switch (returnSize) {
            case INTERVAL -> QueryMode.Periodic;
            case FIXED -> QueryMode.PointCount;
            case RAW -> QueryMode.AsStored;
            default -> throw new RuntimeException("Unknown return size: " + returnSize);
        };
    }

    /**
     * The inverse of fromReturnSize: PointCount gives FIXED, Periodic gives INTERVAL, and AsStored
     * gives RAW.
     */
    TagHistoryBindingConfig.ReturnSize toReturnSize() {
        if (this == PointCount) {
            return TagHistoryBindingConfig.ReturnSize.FIXED;
        } else if (this == Periodic) {
            return TagHistoryBindingConfig.ReturnSize.INTERVAL;
        } else if (this == AsStored) {
            return TagHistoryBindingConfig.ReturnSize.RAW;
        }
        
        throw new RuntimeException("Impossible!");
    }
}

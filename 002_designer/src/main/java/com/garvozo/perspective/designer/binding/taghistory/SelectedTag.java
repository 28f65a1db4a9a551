/*
 * Holds one chosen tag's path, alias and aggregate for editing, and converts to and from the
 * binding's TagConfig.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;

class SelectedTag {
    TagPath tagPath;
    String alias;
    AggregationMode aggregate;

    SelectedTag(TagHistoryBindingConfig.TagConfig copy) {
        tagPath = copy.tagPath;
        alias = copy.alias;
        // An aggregate that is not an AggregationMode is dropped and left null.
        aggregate = copy.aggregate instanceof AggregationMode ? (AggregationMode) copy.aggregate : null;
    }

    /**
     * Alias and aggregate stay null for a tag picked by path alone.
     */
    SelectedTag(TagPath tagPath) {
        this.tagPath = tagPath;
    }

    public TagHistoryBindingConfig.TagConfig toTagConfig() {
        // A null aggregate passes through the cast as null.
        return new TagHistoryBindingConfig.TagConfig(tagPath, (Aggregate) aggregate, alias);
    }
}

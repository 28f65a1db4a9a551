/*
 * Wraps a list of submitted items and renders them as text.
 */
package com.garvozo.perspective.gateway.event;

import java.util.List;

public class MobileDataSubmissionEvent {
    public final List<MobileDataItem> items;

    public MobileDataSubmissionEvent(List<MobileDataItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("MobileDataSubmissionEvent { items: [");

        // A null or empty list prints as items: []; otherwise each item's text is appended in list
        // order with no separator.
        if (items != null && items.size() > 0) {
            items.forEach(item -> builder.append(item.toString()));
        }

        builder.append("] }");

        return builder.toString();
    }

}

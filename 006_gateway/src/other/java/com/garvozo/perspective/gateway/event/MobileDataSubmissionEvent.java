/*
 * Carries a list of submitted mobile data items and renders them for logging.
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
        // Items are appended back to back with no separator; a null or empty list renders as
        // "MobileDataSubmissionEvent { items: [] }".
        if (items != null && !items.isEmpty()) {
            items.forEach(item -> builder.append(item));
        }
        builder.append("] }");

        return builder.toString();
    }

}

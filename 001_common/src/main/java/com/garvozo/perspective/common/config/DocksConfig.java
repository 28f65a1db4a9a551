/*
 * Gathers the docked views for the four page sides with a corner priority and a handle duration,
 * tests whether a priority or any docked view is present, and serializes itself through
 * SerializedObjectBuilder.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.SerializedObjectBuilder;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class DocksConfig {

    private static final int DEFAULT_HANDLE_DURATION = 5000;

    public DockCornerPriority cornerPriority;
    /**
     * Starts at 5000, while the side lists and cornerPriority start null.
     */
    public int showHandleDuration = DocksConfig.DEFAULT_HANDLE_DURATION;
    public List<DockedViewConfig> left;

    public List<DockedViewConfig> right;
    public List<DockedViewConfig> top;
    public List<DockedViewConfig> bottom;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof DocksConfig) {
            DocksConfig that = (DocksConfig) obj;
            return new EqualsBuilder()
                .append(this.cornerPriority, that.cornerPriority)
                .append(this.showHandleDuration, that.showHandleDuration)
                .append(this.left, that.left)
                .append(this.right, that.right)
                .append(this.top, that.top)
                .append(this.bottom, that.bottom)
                .isEquals();
        }
        return false;
    }

    /**
     * true if a corner priority is set or any side has docked views
     */
    public boolean isNonTrivial() {
        // showHandleDuration plays no part: with cornerPriority null and every list null or empty
        // the result is false even if the duration was changed to, say, 8000; one view in top
        // alone makes it true.
        return ((this.cornerPriority != null) || (this.left != null && this.left.size() > 0) || (this.right != null && this.right.size() > 0) || (this.top != null && this.top.size() > 0) || (this.bottom != null && this.bottom.size() > 0));
    }

    /**
     * HTML-formatted display text
     */
    @Override
    public String toString() {
        return "<html><i>Shared Docking";
    }

    public static class GsonAdapter implements JsonSerializer<DocksConfig> {
        @Override
        public JsonElement serialize(DocksConfig config, Type typeOfSrc, JsonSerializationContext context) {
            // Only a serializer is declared here; showHandleDuration is handed to the builder with
            // its default of 5000 beside it, while the other fields go in with no default.
            return new SerializedObjectBuilder(context)
                .add("cornerPriority", config.cornerPriority)
                .add("showHandleDuration", config.showHandleDuration, DocksConfig.DEFAULT_HANDLE_DURATION)
                .add("left", config.left)
                .add("right", config.right)
                .add("top", config.top)
                .add("bottom", config.bottom)
                .build();
        }
    }
}

/*
 * Final-field pairing of a page's root view path and title with its shared docks configuration,
 * compared field by field and written to JSON by a serializer only.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.SerializedObjectBuilder;

import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PageConfig {

    /**
     * Fields are final, but the DocksConfig they reference stays mutable through its public
     * fields.
     */
    public final String viewPath;

    public final DocksConfig docks;

    public final String title;

    public PageConfig(String viewPath, String title, DocksConfig docks) {
        this.viewPath = viewPath;
        this.title = title;
        this.docks = docks;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PageConfig) {
            PageConfig that = (PageConfig) obj;
            // docks is compared with DocksConfig.equals, which covers its priority, handle
            // duration and all four side lists.
            return new EqualsBuilder()
                .append(this.viewPath, that.viewPath)
                .append(this.title, that.title)
                .append(this.docks, that.docks)
                .isEquals();
        }
        return false;
    }

    public static class GsonAdapter implements JsonSerializer<PageConfig> {
        /**
         * Because isNonTrivial ignores showHandleDuration, docks whose only change is the duration
         * count as trivial.
         */
        @Override
        public JsonElement serialize(PageConfig config, Type typeOfSrc, JsonSerializationContext context) {
            // docks are only written when non-trivial
            return new SerializedObjectBuilder(context)
                    .add("viewPath", config.viewPath)
                    .add("title", config.title)
                    .add("docks", config.docks, DocksConfig::isNonTrivial)
                    .build();
        }
    }
}

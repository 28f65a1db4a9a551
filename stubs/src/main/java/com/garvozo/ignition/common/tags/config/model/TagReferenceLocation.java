// Stand-in for the host platform's com.garvozo.ignition.common.tags.config.model.TagReferenceLocation (not in the repository).
package com.garvozo.ignition.common.tags.config.model;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Where a tag is used: the resource, plus named details (function, user, property, script...). */
public class TagReferenceLocation {

    private final ResourceId resourceId;
    private final Map<String, String> details;

    protected TagReferenceLocation(Builder builder) {
        this.resourceId = builder.resourceId;
        this.details = Collections.unmodifiableMap(new LinkedHashMap<>(builder.details));
    }

    public static Builder builder(ResourceId resourceId) {
        return new Builder(resourceId);
    }

    @Override
    public String toString() {
        return resourceId + details.toString();
    }

    public static class Builder {
        private final ResourceId resourceId;
        private final Map<String, String> details = new LinkedHashMap<>();

        protected Builder(ResourceId resourceId) {
            this.resourceId = resourceId;
        }

        public Builder set(String key, String value) {
            if (value != null) {
                details.put(key, value);
            }
            return this;
        }

        public Builder setFunction(String function) {
            return set("function", function);
        }

        public Builder setUser(String user) {
            return set("user", user);
        }

        public Builder setProperty(String property) {
            return set("property", property);
        }

        public Builder setScript(String script) {
            return set("script", script);
        }
    }
}

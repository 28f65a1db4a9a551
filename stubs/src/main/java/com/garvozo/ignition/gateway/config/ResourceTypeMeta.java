// Stand-in for the host platform's com.garvozo.ignition.gateway.config.ResourceTypeMeta (not in the repository).
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.google.gson.Gson;

import java.util.function.Consumer;

/** Describes a resource type whose resources hold a config object of type T. */
public class ResourceTypeMeta<T> {

    /** The data key the config is kept under. */
    public static final String CONFIG_KEY = "config.json";

    private final Class<T> configClass;
    private final ResourceType resourceType;
    private final String categoryName;

    private ResourceTypeMeta(Builder<T> builder) {
        this.configClass = builder.configClass;
        this.resourceType = builder.resourceType;
        this.categoryName = builder.categoryName;
    }

    public static <T> Builder<T> newBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public Codec<T> getCodec() {
        return new Codec<>(configClass);
    }

    /** Writes a config into a resource as JSON. */
    public static class Codec<T> {
        private static final Gson GSON = new Gson();
        private final Class<T> configClass;

        Codec(Class<T> configClass) {
            this.configClass = configClass;
        }

        public void encode(T config, ResourceBuilder builder) {
            builder.putData(CONFIG_KEY, ImmutableBytes.ofString(GSON.toJson(config, configClass)));
        }
    }

    public static class Builder<T> {
        private final Class<T> configClass;
        private ResourceType resourceType;
        private String categoryName;

        Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder<T> categoryName(String categoryName) {
            this.categoryName = categoryName;
            return this;
        }

        /** The config routes of the type; the stand-in host serves none. */
        public Builder<T> buildRouteDelegate(Consumer<RouteDelegateBuilder> configurer) {
            configurer.accept(new RouteDelegateBuilder());
            return this;
        }

        public ResourceTypeMeta<T> build() {
            return new ResourceTypeMeta<>(this);
        }
    }

    public static class RouteDelegateBuilder {
        public RouteDelegateBuilder openApiGroupName(String name) {
            return this;
        }

        public RouteDelegateBuilder openApiTagName(String name) {
            return this;
        }

        public RouteDelegateBuilder configSchema(Class<?> schemaClass) {
            return this;
        }

        public RouteDelegateBuilder supportsExtraDataFiles(boolean supported) {
            return this;
        }
    }
}

/*
 * Loads and holds the per-project page configuration: a map of pages keyed by string plus one
 * shared docks setting. fromResource picks the resource bytes and parses them with a Gson
 * instance. It falls back to an empty config on every failure, so callers never get null.
 * GsonAdapter defines the JSON shape, an object with "pages" and "sharedDocks", and fills in
 * defaults when either is absent. equals compares both fields directly, while equalsByJson first
 * passes both objects through a given Gson and compares what comes back.
 */
package com.garvozo.perspective.common.config;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PagesConfig {
    private static final LoggerEx LOG = PerspectiveModule.getLogger("PagesConfig");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "page-config");
    public static final String FILENAME = "config.json";

    public final Map<String, PageConfig> pages;
    public final DocksConfig sharedDocks;

    /**
     * Convenience overload that parses with the module's Perspective-compatible Gson.
     */
    public static PagesConfig fromResource(@Nullable ProjectResource resource) {
        return fromResource(resource, PerspectiveModule.createPerspectiveCompatibleGson());
    }

    public static PagesConfig fromResource(@Nullable ProjectResource resource, @Nonnull Gson gson) {
        if (resource == null) {
            LOG.debugf("ProjectResource is null");
            return new PagesConfig();
        }

        byte[] bytes;
        // A resource stored with a named "config.json" entry is read from that entry; otherwise
        // its default data is used.
        if (resource.getDataKeys().contains(FILENAME)) {
            bytes = resource.getData(FILENAME);
        } else {
            bytes = resource.getData();
        }

        if (bytes == null) {
            LOG.warnf("Resource bytes are null");
            return new PagesConfig();
        }

        // Any exception from reading or parsing, including malformed JSON, is logged and yields an
        // empty config instead of propagating.
        try {
            try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty stream, so zero-length bytes are mapped to an
                // empty config here.
                PagesConfig config = gson.fromJson(reader, PagesConfig.class);
                return config != null ? config : new PagesConfig();
            }
        } catch (Exception e) {
            LOG.warn("Unable to parse PagesConfig", e);
            return new PagesConfig();
        }
    }

    /**
     * Empty config: no pages and a default DocksConfig.
     */
    public PagesConfig() {
        this(new HashMap<>(), new DocksConfig());
    }

    public PagesConfig(Map<String, PageConfig> map, DocksConfig sharedDocks) {
        // Wraps the given map in an unmodifiable view, so callers cannot change pages through this
        // field, but later changes made to the passed map still show through.
        this.pages = Collections.unmodifiableMap(map);
        this.sharedDocks = sharedDocks;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof PagesConfig) {
            PagesConfig that = (PagesConfig) obj;
            return Objects.equal(this.pages, that.pages) && Objects.equal(this.sharedDocks, that.sharedDocks);
        }

        return false;
    }


    /**
     * NOT the default equals implementation! Round-trips both objects through the given gson
     * and compares the results.
     *
     * @param obj the object to compare with
     * @param gson the gson instance used for the round trip
     * @return true if the round-tripped objects are equal
     */
    public boolean equalsByJson(Object obj, Gson gson) {
        // Both sides go through the same serialize-then-parse path, so differences that the JSON
        // form does not keep are ignored; any non-PagesConfig argument, including null, gives
        // false.
        if (obj instanceof PagesConfig) {
            PagesConfig that = (PagesConfig) obj;
            String thisJson = gson.toJson(this);
            String thatJson = gson.toJson(that);

            PagesConfig thisConfig = gson.fromJson(thisJson, PagesConfig.class);
            PagesConfig thatConfig = gson.fromJson(thatJson, PagesConfig.class);

            return thisConfig.equals(thatConfig);
        }

        return false;
    }


    /**
     * Registering this adapter on a Gson gives PagesConfig its JSON form; deserialize and
     * serialize use the same two keys.
     */
    public static class GsonAdapter implements JsonDeserializer<PagesConfig>, JsonSerializer<PagesConfig> {
        @Override
        public PagesConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A missing "pages" object leaves this map empty rather than failing.
            Map<String, PageConfig> pages = new HashMap<>();
            JsonUtilities.readObject(json, "pages")
                    .ifPresent(pagesObject -> pagesObject.entrySet().forEach(page ->
                            pages.put(page.getKey(), context.deserialize(page.getValue(), PageConfig.class))));

            // A missing "sharedDocks" object yields a default DocksConfig.
            DocksConfig sharedDocks = JsonUtilities.readObject(json, "sharedDocks")
                    .map(obj -> context.<DocksConfig>deserialize(obj, DocksConfig.class))
                    .orElse(new DocksConfig());

            return new PagesConfig(pages, sharedDocks);
        }

        @Override
        public JsonElement serialize(PagesConfig config, Type typeOfSrc, JsonSerializationContext context) {
            // Both keys are always written, even when the page map is empty, so the output always
            // has the same two members.
            JsonObject pages = new JsonObject();
            config.pages.forEach((mountPath, pageConfig) ->
                    pages.add(mountPath, context.serialize(pageConfig)));

            JsonObject ret = new JsonObject();
            ret.add("pages", pages);
            ret.add("sharedDocks", context.serialize(config.sharedDocks));
            return ret;
        }
    }
}

/*
 * Tests PagesConfig.fromResource: reading page and dock settings, writing them back, choosing
 * between data keys, and falling back to an empty config when the data is missing or broken.
 */
package com.garvozo.perspective.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.perspective.common.PerspectiveModule;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class PagesConfigTest {
    /**
     * Two pages, one with a left dock, plus shared docks whose corner priority uses the hyphenated
     * JSON spelling.
     */
    private static final String PAGES_JSON = "{\"pages\":{"
        + "\"/\":{\"viewPath\":\"Main\",\"title\":\"Home\"},"
        + "\"/line/:id\":{\"viewPath\":\"Line\",\"docks\":{\"left\":[{\"viewPath\":\"Nav\",\"viewParams\":{},\"size\":200,\"hideHandle\":\"inactive\"}]}}},"
        + "\"sharedDocks\":{\"cornerPriority\":\"top-bottom\",\"showHandleDuration\":800}}";

    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * Builds a resource with a single data entry stored as UTF-8 bytes.
     */
    private static ProjectResource resource(String key, String json) {
        return ProjectResource.newBuilder().putData(key, json.getBytes(StandardCharsets.UTF_8)).build();
    }

    @Test
    void pageConfigResourceIsReadAndWrittenBack() {
        PagesConfig config = PagesConfig.fromResource(resource(PagesConfig.FILENAME, PAGES_JSON), gson);

        assertEquals("Home", config.pages.get("/").title);
        DockedViewConfig nav = config.pages.get("/line/:id").docks.left.get(0);
        // The JSON value "inactive" for hideHandle is read as DockHandle.autoHide, so the JSON
        // text and the constant name differ.
        assertEquals(DockHandle.autoHide, nav.getHandle());
        assertEquals(200, nav.getSize());
        // "top-bottom" in the JSON becomes the constant topBottom.
        assertEquals(DockCornerPriority.topBottom, config.sharedDocks.cornerPriority);
        assertEquals(800, config.sharedDocks.showHandleDuration);

        String written = gson.toJson(config);
        // It is written back in the hyphenated form, not as the constant name.
        assertEquals("top-bottom", JsonParser.parseString(written).getAsJsonObject()
            .getAsJsonObject("sharedDocks").get("cornerPriority").getAsString());
        assertEquals(config, gson.fromJson(written, PagesConfig.class));
        // After rereading, the config matches both by equals and by equalsByJson.
        assertTrue(config.equalsByJson(PagesConfig.fromResource(resource(PagesConfig.FILENAME, written), gson), gson));
    }

    @Test
    void dockWithoutViewParamsKeepsItsDefaultsThroughARoundTrip() {
        // A dock with only viewPath, so every other field comes from defaults.
        String json = "{\"pages\":{\"/\":{\"viewPath\":\"Main\",\"docks\":{\"left\":[{\"viewPath\":\"Nav\"}]}}}}";
        PagesConfig config = PagesConfig.fromResource(resource(PagesConfig.FILENAME, json), gson);
        DockedViewConfig nav = config.pages.get("/").docks.left.get(0);
        // It equals a dock built from the path alone, so missing members take the constructor's
        // defaults.
        assertEquals(new DockedViewConfig("Nav"), nav);

        PagesConfig reread = PagesConfig.fromResource(resource(PagesConfig.FILENAME, gson.toJson(config)), gson);
        // The defaults survive a write and reread unchanged.
        assertEquals(new DockedViewConfig("Nav"), reread.pages.get("/").docks.left.get(0));
    }

    @Test
    void missingOrBrokenResourcesGiveAnEmptyConfig() {
        // A null resource gives no pages and default shared docks.
        PagesConfig fromNull = PagesConfig.fromResource(null, gson);
        assertTrue(fromNull.pages.isEmpty());
        assertEquals(new DocksConfig(), fromNull.sharedDocks);

        // Truncated JSON, a resource with no data, an empty object and an empty string all give a
        // fresh PagesConfig instead of an exception.
        assertEquals(new PagesConfig(), PagesConfig.fromResource(resource(PagesConfig.FILENAME, "{\"pages\": [1,"), gson));
        assertEquals(new PagesConfig(), PagesConfig.fromResource(ProjectResource.newBuilder().build(), gson));
        assertEquals(new PagesConfig(), PagesConfig.fromResource(resource(PagesConfig.FILENAME, "{}"), gson));
        assertEquals(new PagesConfig(), PagesConfig.fromResource(resource(PagesConfig.FILENAME, ""), gson));
    }

    @Test
    void namedDataWinsOverDefaultData() {
        ProjectResource both = ProjectResource.newBuilder()
            .putData(ProjectResource.DEFAULT_DATA_KEY, "{\"pages\":{\"/old\":{\"viewPath\":\"Old\"}}}".getBytes(StandardCharsets.UTF_8))
            .putData(PagesConfig.FILENAME, PAGES_JSON.getBytes(StandardCharsets.UTF_8))
            .build();
        // Two pages means PAGES_JSON was read, not the single "/old" page, so data under FILENAME
        // wins.
        assertEquals(2, PagesConfig.fromResource(both, gson).pages.size());

        ProjectResource defaultOnly = resource(ProjectResource.DEFAULT_DATA_KEY, "{\"pages\":{\"/old\":{\"viewPath\":\"Old\"}}}");
        // With only the default key present, its data is used.
        assertEquals("Old", PagesConfig.fromResource(defaultOnly, gson).pages.get("/old").viewPath);
    }
}

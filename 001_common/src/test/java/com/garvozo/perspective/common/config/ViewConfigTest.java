/*
 * Checks that view JSON read from a project resource becomes a ViewConfig, is written back without
 * change and gives the expected parameter definitions. Each test builds its resource with the
 * resource helper and uses the Gson from PerspectiveModule.createPerspectiveCompatibleGson for
 * both reading and writing. The last test covers which data key is read when a resource holds two
 * keys, and what a resource with no data gives.
 */
package com.garvozo.perspective.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.perspective.common.PerspectiveModule;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class ViewConfigTest {
    /**
     * The sample holds a nested param "a.b" and three propConfig entries with different
     * directions, so the definitions test can tell top-level params from nested ones.
     */
    private static final String VIEW_JSON = "{"
        + "\"custom\":{\"note\":\"x\"},"
        + "\"params\":{\"motor\":\"M1\",\"speed\":0,\"a\":{\"b\":1}},"
        + "\"propConfig\":{\"params.motor\":{\"paramDirection\":\"input\"},"
        + "\"params.speed\":{\"paramDirection\":\"inout\",\"persistent\":true},"
        + "\"params.a.b\":{\"paramDirection\":\"output\"}},"
        + "\"props\":{\"defaultSize\":{\"width\":400,\"height\":300}},"
        + "\"root\":{\"type\":\"ia.container.flex\",\"meta\":{\"name\":\"root\"},\"props\":{\"direction\":\"column\"},"
        + "\"children\":[{\"type\":\"ia.display.label\",\"meta\":{\"name\":\"Label\"},\"position\":{\"basis\":\"32px\"},"
        + "\"props\":{\"text\":\"Hello\"}}]}"
        + "}";

    /**
     * Stores the JSON as UTF-8 bytes under the given data key.
     */
    private static ProjectResource resource(String key, String json) {
        return ProjectResource.newBuilder()
            .putData(key, json.getBytes(StandardCharsets.UTF_8))
            .build();
    }

    @Test
    void viewJsonIsReadAndWrittenBack() {
        Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
        ViewConfig view = ViewConfig.fromProjectResource(resource(ViewConfig.RESOURCE_FILENAME, VIEW_JSON), gson);

        assertEquals("ia.container.flex", view.root.type);
        assertEquals("Hello", view.root.children.get(0).props.get("text").getAsString());
        // Both sides are parsed to JSON trees, so this compares structure rather than text and
        // fails if writing drops or adds any member.
        assertEquals(JsonParser.parseString(VIEW_JSON), JsonParser.parseString(gson.toJson(view)));
        // Reading the written JSON must give a ViewConfig equal to the first one.
        assertEquals(view, gson.fromJson(gson.toJson(view), ViewConfig.class));
    }

    @Test
    void onlyTopLevelParamsWithADirectionAreDefinitions() {
        ViewConfig view = ViewConfig.fromProjectResource(
            resource(ViewConfig.RESOURCE_FILENAME, VIEW_JSON), PerspectiveModule.createPerspectiveCompatibleGson());

        // The result is sorted by key so the assertion does not depend on the order the stream
        // returns.
        List<Pair<String, ParamType>> defs = view.getParamDefinitions()
            .sorted((a, b) -> a.getKey().compareTo(b.getKey()))
            .collect(Collectors.toList());
        // Of the three propConfig entries, "params.a.b" (output) is left out because it is nested,
        // which leaves motor (input) and speed (inout).
        assertEquals(List.of(Pair.of("motor", ParamType.input), Pair.of("speed", ParamType.inout)), defs);
    }

    @Test
    void dataBinWinsOverViewJsonAndNoDataGivesAnEmptyView() {
        Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
        // The resource holds the default data key and the view file name, each with different
        // JSON.
        ProjectResource both = ProjectResource.newBuilder()
            .putData(ProjectResource.DEFAULT_DATA_KEY, "{\"custom\":{\"from\":\"bin\"}}".getBytes(StandardCharsets.UTF_8))
            .putData(ViewConfig.RESOURCE_FILENAME, VIEW_JSON.getBytes(StandardCharsets.UTF_8))
            .build();
        // The "bin" value comes from the default data key, so that key is read and the view file
        // is ignored.
        assertEquals("bin", ViewConfig.fromProjectResource(both, gson).custom.get("from").getAsString());

        ViewConfig empty = ViewConfig.fromProjectResource(ProjectResource.newBuilder().build(), gson);
        assertNull(empty.root);
        // With no data, params is an empty object rather than null, while root stays null.
        assertTrue(empty.params.entrySet().isEmpty());
    }
}

/*
 * Checks how ComponentConfig is read and written through the module's Gson, and how PropertyKey
 * parses and prints property paths.
 */
package com.garvozo.perspective.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.PropertyAccess;
import org.junit.jupiter.api.Test;

class ComponentConfigTest {
    /**
     * Built by PerspectiveModule, so these tests read and write through that Gson setup.
     */
    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    @Test
    void rotationKeptUnderMetaMovesToPosition() {
        // Rotation stored under meta is moved into position when the config is read.
        ComponentConfig label = gson.fromJson("{\"type\":\"ia.display.label\","
            + "\"meta\":{\"name\":\"L\",\"rotate\":{\"angle\":\"45deg\"}},\"position\":{\"x\":1},"
            + "\"propConfig\":{\"meta.rotate.angle\":{\"persistent\":false},\"meta.rotateX\":{\"access\":\"PRIVATE\"}}}",
            ComponentConfig.class);

        assertFalse(label.meta.has("rotate"));
        // The existing position member x is kept next to the moved rotate object.
        assertEquals(JsonParser.parseString("{\"x\":1,\"rotate\":{\"angle\":\"45deg\"}}"), label.position);
        // The propConfig entry moves with its property, from meta.rotate.angle to
        // position.rotate.angle. The entry for meta.rotateX stays where it is, so only the whole
        // segment "rotate" is matched.
        assertFalse(label.propConfig.findConfig(PropertyKey.fromString("position.rotate.angle")).get().isPersistent());
        assertEquals(PropertyAccess.PRIVATE,
            label.propConfig.findConfig(PropertyKey.fromString("meta.rotateX")).get().getAccess());
    }

    @Test
    void emptySectionsAndVersionZeroAreLeftOutWhenWritten() {
        String json = "{\"type\":\"ia.container.flex\",\"children\":["
            + "{\"type\":\"ia.display.label\",\"version\":2,\"props\":{\"text\":\"a\"},"
            + "\"propConfig\":{\"props.text\":{\"persistent\":false}}}]}";
        ComponentConfig flex = gson.fromJson(json, ComponentConfig.class);

        // The top-level flex has no version in its JSON, so it reads as 0. Writing then omits it,
        // while the child's version 2 is kept.
        assertEquals(0, flex.version);
        assertTrue(flex.events.eventGroups.isEmpty());
        // The tree written back equals the input exactly, which shows that empty events and other
        // empty sections are not written.
        assertEquals(JsonParser.parseString(json), gson.toJsonTree(flex));
        assertEquals(flex, gson.fromJson(gson.toJson(flex), ComponentConfig.class));
    }

    @Test
    void propertyKeysParseDottedQuotedAndIndexedPaths() {
        // The first segment is the scope, and the remainder, with its index, is the path.
        PropertyKey nested = PropertyKey.fromString("props.items[0].label");
        assertEquals(PropertyType.props, nested.scope);
        assertEquals("items[0].label", nested.path);
        // A key containing a dot is kept in quoted bracket form when printed.
        assertEquals("custom['a.b']", PropertyKey.fromString("custom['a.b']").toString());
        assertEquals("props[2]", PropertyKey.fromString("props[2]").toString());

        // An unknown scope and a scope with no path are both refused.
        assertThrows(IllegalArgumentException.class, () -> PropertyKey.fromString("nope.a"));
        assertThrows(IllegalArgumentException.class, () -> PropertyKey.fromString("props"));
    }
}

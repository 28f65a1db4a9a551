/*
 * Builds map transforms through the factory from JSON mapping tables. The tests cover scalar keys
 * matched by value, ranges with inclusive or exclusive bounds, the fallback on a miss, and the
 * input passed through when no fallback is set. They also check how output quality is combined and
 * which configs are rejected at creation. A null binding context is enough because static mappings
 * are resolved by startup, which the helper calls before any transform.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.common.ConfigurationException;

import org.junit.jupiter.api.Test;

/**
 * Map transforms with static mappings: these resolve at startup and never reach the binding context, so none is
 * given.
 */
class MapTransformTest {

    private static AbstractMapTransform started(String json) throws ConfigurationException {
        AbstractMapTransform transform = new MapTransformFactory().create(null, (JsonObject) JsonParser.parseString(json));
        transform.startup();
        return transform;
    }

    private static QualifiedValue apply(AbstractMapTransform transform, Object value, QualityCode quality) throws Throwable {
        return transform.transform(new BasicQualifiedValue(value, quality)).get();
    }

    @Test
    void scalarKeysMatchNumbersByValueAndMissesFallBack() throws Throwable {
        AbstractMapTransform transform = started("{\"inputType\":\"scalar\",\"outputType\":\"scalar\","
            + "\"mappings\":[{\"input\":1,\"output\":\"one\"},{\"input\":0.1,\"output\":\"tenth\"},"
            + "{\"input\":\"on\",\"output\":true},{\"input\":\"2\",\"output\":\"two\"}],"
            + "\"fallback\":\"other\"}");

        // 1.0, 1L and the key 1 all match because numbers compare by value, not by boxed type.
        assertEquals("one", apply(transform, 1.0d, QualityCode.Good).getValue());
        assertEquals("one", apply(transform, 1L, QualityCode.Good).getValue());
        // 0.1 matches its key exactly, because the Java literal and the JSON number parse to the
        // same double.
        assertEquals("tenth", apply(transform, 0.1d, QualityCode.Good).getValue());
        assertEquals(true, apply(transform, "on", QualityCode.Good).getValue());
        // the output takes the worse of the mapping's and the input's quality
        assertEquals(QualityCode.Bad, apply(transform, 1, QualityCode.Bad).getQuality());
        // a numeric input never matches a string key
        assertEquals("other", apply(transform, 2, QualityCode.Good).getValue());
        // An unlisted string takes the fallback as well.
        assertEquals("other", apply(transform, "off", QualityCode.Good).getValue());
    }

    @Test
    void withoutFallbackAMissPassesTheInputThrough() throws Throwable {
        AbstractMapTransform transform = started("{\"inputType\":\"scalar\",\"outputType\":\"scalar\","
            + "\"mappings\":[{\"input\":\"a\",\"output\":\"A\"}]}");

        // With no fallback key, a miss returns the input unchanged, value and quality alike.
        QualifiedValue miss = apply(transform, "b", QualityCode.Uncertain);
        assertEquals("b", miss.getValue());
        assertEquals(QualityCode.Uncertain, miss.getQuality());
    }

    @Test
    void rangesHonourExclusiveBoundsAndInfinityFindsTheOpenRange() throws Throwable {
        // The ranges are: negative up to 0 exclusive, low from 0 to 10 inclusive, and high above
        // 10 exclusive. Each number lands in exactly one of them.
        AbstractMapTransform transform = started("{\"inputType\":\"range\",\"outputType\":\"scalar\",\"mappings\":["
            + "{\"input\":{\"max\":0,\"exclusiveMax\":true},\"output\":\"negative\"},"
            + "{\"input\":{\"min\":0,\"max\":10},\"output\":\"low\"},"
            + "{\"input\":{\"min\":10,\"exclusiveMin\":true},\"output\":\"high\"}],"
            + "\"fallback\":null}");

        assertEquals("negative", apply(transform, -0.5, QualityCode.Good).getValue());
        // exclusiveMax keeps 0 out of negative, so it lands in low.
        assertEquals("low", apply(transform, 0, QualityCode.Good).getValue());
        // The string 10 is coerced to a number and lands in low, whose max is inclusive, not in
        // high, whose min is exclusive.
        assertEquals("low", apply(transform, "10", QualityCode.Good).getValue());
        assertEquals("high", apply(transform, 10.001, QualityCode.Good).getValue());
        // A range without a min or max is open on that side, so the infinities reach high and
        // negative.
        assertEquals("high", apply(transform, Double.POSITIVE_INFINITY, QualityCode.Good).getValue());
        assertEquals("negative", apply(transform, Double.NEGATIVE_INFINITY, QualityCode.Good).getValue());
        // not a number: the null fallback, carrying the input's quality
        QualifiedValue miss = apply(transform, "warm", QualityCode.Uncertain);
        assertNull(miss.getValue());
        assertEquals(QualityCode.Uncertain, miss.getQuality());
    }

    @Test
    void badConfigsAreConfigurationErrors() {
        // range is no output, color no input, and a scalar can't be an array
        for (String json : new String[] {
            "{\"inputType\":\"scalar\",\"outputType\":\"range\",\"mappings\":[{\"input\":1,\"output\":{}}]}",
            "{\"inputType\":\"color\",\"outputType\":\"scalar\",\"mappings\":[]}",
            "{\"inputType\":\"scalar\",\"outputType\":\"scalar\",\"mappings\":[{\"input\":[1],\"output\":1}]}"}) {
            // Each config must fail in the factory itself, before any startup. The json text is
            // the assertion message.
            assertThrows(ConfigurationException.class,
                () -> new MapTransformFactory().create(null, (JsonObject) JsonParser.parseString(json)), json);
        }
    }
}
